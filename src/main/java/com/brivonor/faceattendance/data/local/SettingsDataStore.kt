/*
 * Persists the device's settings in the shared Preferences DataStore and exposes them as a Flow of
 * DeviceSettings. Reading maps each stored snapshot into one complete settings object. Each update
 * function writes a single key in its own edit transaction and leaves the other keys untouched.
 * Every collector of deviceSettings picks up a write through the store's next emission, so callers
 * need no particular order of calls.
 */
package com.brivonor.faceattendance.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.brivonor.faceattendance.domain.model.AttendanceMode
import com.brivonor.faceattendance.domain.model.DeviceSettings
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Top-level delegate gives one DataStore per process for the "settings" file.
 */
internal val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")

/**
 * Holds no state besides the key definitions, so separate instances read and write the same
 * underlying settings file.
 */
class SettingsDataStore(private val context: Context) {
    // These key strings are the stored identifiers: renaming one leaves any previously saved value
    // unreachable, and reads then fall back to the default.
    private val KEY_DEVICE_NAME = stringPreferencesKey("device_name")
    private val KEY_ATTENDANCE_MODE = stringPreferencesKey("attendance_mode")
    private val KEY_CAMERA_ID = stringPreferencesKey("camera_id")
    private val KEY_SCHOOL_CODE = stringPreferencesKey("school_code")
    private val KEY_KIOSK_MODE = booleanPreferencesKey("kiosk_mode_enabled")
    private val KEY_UNINSTALL_PROTECTION = booleanPreferencesKey("uninstall_protection_enabled")
    private val KEY_AUTO_START = booleanPreferencesKey("auto_start_on_boot")
    private val KEY_VOICE_LANGUAGE = stringPreferencesKey("voice_language")
    private val KEY_LOW_LIGHT_BOOST = booleanPreferencesKey("low_light_boost_enabled")
    
    /**
     * Missing keys fall back to an empty name, STUDENT mode, camera "0" and the DeviceSettings
     * defaults for the rest. Every edit re-emits a complete settings object.
     */
    private val defaults = DeviceSettings()

    // Stored modes are parsed with valueOf, which throws IllegalArgumentException for a string
    // that matches no AttendanceMode constant name; that exception reaches whoever collects this
    // flow.
    val deviceSettings: Flow<DeviceSettings> = context.dataStore.data
        .map { prefs ->
            DeviceSettings(
                deviceName = prefs[KEY_DEVICE_NAME] ?: "",
                attendanceMode = AttendanceMode.valueOf(prefs[KEY_ATTENDANCE_MODE] ?: "STUDENT"),
                selectedCameraId = prefs[KEY_CAMERA_ID] ?: "0",
                schoolCode = prefs[KEY_SCHOOL_CODE] ?: defaults.schoolCode,
                kioskModeEnabled = prefs[KEY_KIOSK_MODE] ?: defaults.kioskModeEnabled,
                uninstallProtectionEnabled = prefs[KEY_UNINSTALL_PROTECTION] ?: defaults.uninstallProtectionEnabled,
                autoStartOnBoot = prefs[KEY_AUTO_START] ?: defaults.autoStartOnBoot,
                voiceLanguage = prefs[KEY_VOICE_LANGUAGE] ?: defaults.voiceLanguage,
                lowLightBoostEnabled = prefs[KEY_LOW_LIGHT_BOOST] ?: defaults.lowLightBoostEnabled
            )
        }
    
    suspend fun updateDeviceName(name: String) {
        // edit runs the block as an atomic read-modify-write and suspends until the change is
        // written, so concurrent updates to different keys do not overwrite each other.
        context.dataStore.edit { prefs ->
            prefs[KEY_DEVICE_NAME] = name
        }
    }
    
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

    suspend fun updateSchoolCode(schoolCode: String) {
        context.dataStore.edit { prefs -> prefs[KEY_SCHOOL_CODE] = schoolCode }
    }

    suspend fun updateKioskMode(enabled: Boolean) {
        context.dataStore.edit { prefs -> prefs[KEY_KIOSK_MODE] = enabled }
    }

    suspend fun updateUninstallProtection(enabled: Boolean) {
        context.dataStore.edit { prefs -> prefs[KEY_UNINSTALL_PROTECTION] = enabled }
    }

    suspend fun updateAutoStartOnBoot(enabled: Boolean) {
        context.dataStore.edit { prefs -> prefs[KEY_AUTO_START] = enabled }
    }

    suspend fun updateVoiceLanguage(languageTag: String) {
        context.dataStore.edit { prefs -> prefs[KEY_VOICE_LANGUAGE] = languageTag }
    }

    suspend fun updateLowLightBoost(enabled: Boolean) {
        context.dataStore.edit { prefs -> prefs[KEY_LOW_LIGHT_BOOST] = enabled }
    }
}
