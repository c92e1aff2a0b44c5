/*
 * One queued attendance submission, keyed by a random UUID string and stamped with its creation
 * time in epoch milliseconds.
 */
package com.brivonor.faceattendance.data.local

import com.brivonor.faceattendance.data.model.AttendanceSubmitRequest
import java.util.UUID

data class PendingAttendanceRecord(
    val id: String = UUID.randomUUID().toString(),
    val personName: String,
    val request: AttendanceSubmitRequest,
    val createdAtMs: Long = System.currentTimeMillis()
)
