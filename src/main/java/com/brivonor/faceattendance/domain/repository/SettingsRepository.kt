/*
 * Declares access to device settings: one flow that emits DeviceSettings, and one suspending
 * update call per field, such as attendance mode, camera, school code, kiosk and boot options.
 */
package com.brivonor.faceattendance.domain.repository

import com.brivonor.faceattendance.domain.model.AttendanceMode
import com.brivonor.faceattendance.domain.model.DeviceSettings
import kotlinx.coroutines.flow.Flow

interface SettingsRepository {
    fun getDeviceSettings(): Flow<DeviceSettings>
    
    suspend fun updateAttendanceMode(mode: AttendanceMode)
    suspend fun updateDeviceName(name: String)
    suspend fun updateCameraId(cameraId: String)
    suspend fun updateSchoolCode(schoolCode: String)
    suspend fun updateKioskMode(enabled: Boolean)
    suspend fun updateUninstallProtection(enabled: Boolean)
    suspend fun updateAutoStartOnBoot(enabled: Boolean)
    /**
     * Takes a language tag string rather than a Locale.
     */
    suspend fun updateVoiceLanguage(languageTag: String)
    suspend fun updateLowLightBoost(enabled: Boolean)
}
