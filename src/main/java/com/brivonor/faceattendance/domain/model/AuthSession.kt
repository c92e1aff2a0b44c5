package com.brivonor.faceattendance.domain.model

/**
 * Authentication session containing school and auth token.
 */
data class AuthSession(
    val isAuthenticated: Boolean = false,
    val schoolId: String = "",
    val token: String? = null
)
