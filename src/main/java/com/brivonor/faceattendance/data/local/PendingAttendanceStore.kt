/*
 * Contract for an offline attendance queue: enqueue requests, list them, and replay them through
 * an ApiService while pendingCount publishes the queue size.
 */
package com.brivonor.faceattendance.data.local

import com.brivonor.faceattendance.data.api.ApiService
import com.brivonor.faceattendance.data.model.AttendanceSubmitRequest
import kotlinx.coroutines.flow.StateFlow

interface PendingAttendanceStore {
    val pendingCount: StateFlow<Int>

    fun enqueue(request: AttendanceSubmitRequest, personName: String): Boolean
    fun getAll(): List<PendingAttendanceRecord>
    suspend fun syncPending(apiService: ApiService): Int
}
