package com.brivonor.faceattendance.data.local

import android.content.Context
import androidx.datastore.preferences.core.PreferencesKeys
import androidx.datastore.preferences.core.edit
import com.brivonor.faceattendance.domain.model.AttendanceMode
import com.brivonor.faceattendance.domain.model.DeviceSettings
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class SettingsDataStore(private val context: Context) {
    private val KEY_DEVICE_NAME = PreferencesKeys.stringKey("device_name")
    private val KEY_ATTENDANCE_MODE = PreferencesKeys.stringKey("attendance_mode")
    private val KEY_CAMERA_ID = PreferencesKeys.stringKey("camera_id")
    
    /**
     * Missing keys fall back to an empty name, STUDENT mode and camera "0". Every edit re-emits a
     * complete settings object.
     */
    val deviceSettings: Flow<DeviceSettings> = context.dataStore.data
        .map { prefs ->
            DeviceSettings(
                deviceName = prefs[KEY_DEVICE_NAME] ?: "",
                attendanceMode = AttendanceMode.valueOf(prefs[KEY_ATTENDANCE_MODE] ?: "STUDENT"),
                cameraId = prefs[KEY_CAMERA_ID] ?: "0"
            )
        }
    
    suspend fun updateDeviceName(name: String) {
        context.dataStore.edit { prefs ->
            prefs[KEY_DEVICE_NAME] = name
        }
    }
    
    /**
     * Stored by enum name and read back with valueOf, so renaming a constant makes the settings
     * flow throw on the old stored value.
     */
    suspend fun updateAttendanceMode(mode: AttendanceMode) {
        context.dataStore.edit { prefs ->
            prefs[KEY_ATTENDANCE_MODE] = mode.name
        }
    }
    
    suspend fun updateCameraId(cameraId: String) {
        context.dataStore.edit { prefs ->
            prefs[KEY_CAMERA_ID] = cameraId
        }
    }
}
