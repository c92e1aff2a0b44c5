package com.brivonor.faceattendance.domain.model

/**
 * Device settings that persist across sessions.
 */
data class DeviceSettings(
    val deviceName: String = "",
    val attendanceMode: AttendanceMode = AttendanceMode.STUDENT,
    val selectedCameraId: String = "0"
)
