package com.brivonor.faceattendance.domain.repository

import com.brivonor.faceattendance.domain.model.AttendanceMode
import com.brivonor.faceattendance.domain.model.DeviceSettings
import kotlinx.coroutines.flow.Flow

interface SettingsRepository {
    val deviceSettings: Flow<DeviceSettings>
    
    /**
     * Each setting has its own suspend update; there is no single bulk write.
     */
    suspend fun updateAttendanceMode(mode: AttendanceMode)
    suspend fun updateDeviceName(name: String)
    suspend fun updateCameraId(cameraId: String)
}
