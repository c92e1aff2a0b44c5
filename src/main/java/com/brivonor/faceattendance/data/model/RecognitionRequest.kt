/*
 * Bundles a face embedding list with school, device, attendance mode, model version and timestamp
 * as one request.
 */
package com.brivonor.faceattendance.data.model

import com.brivonor.faceattendance.domain.model.AttendanceMode

data class RecognitionRequest(
    val schoolId: String,
    val attendanceMode: AttendanceMode,
    val deviceId: String,
    val embedding: List<Float>,
    val modelVersion: String,
    val timestamp: Long
)
