package com.brivonor.faceattendance.domain.repository

import com.brivonor.faceattendance.domain.model.AuthSession
import kotlinx.coroutines.flow.Flow

interface AuthRepository {
    /**
     * Always holds a session; a signed-out device has an unauthenticated one.
     */
    val authSession: Flow<AuthSession>
    /**
     * Errors come back as a failed Result; success carries no value.
     */
    suspend fun login(schoolId: String, username: String, password: String): Result<Unit>
    suspend fun logout()
}
