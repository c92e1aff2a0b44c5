package com.brivonor.faceattendance.domain.model

/**
 * Device settings that persist across sessions.
 */
data class DeviceSettings(
    val deviceName: String = "",
    val attendanceMode: AttendanceMode = AttendanceMode.STUDENT,
    val selectedCameraId: String = "0",
    val schoolCode: String = "",
    val kioskModeEnabled: Boolean = false,
    val uninstallProtectionEnabled: Boolean = false,
    val autoStartOnBoot: Boolean = false,
    val voiceLanguage: String = "en-IN",
    val lowLightBoostEnabled: Boolean = false
)
