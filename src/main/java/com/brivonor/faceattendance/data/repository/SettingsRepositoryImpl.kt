/*
 * Passes each settings read and write straight to SettingsDataStore with no caching, checks or
 * defaults of its own. Values are persisted only by the store, and the Flow from getDeviceSettings
 * reflects whatever the store emits after each update.
 */
package com.brivonor.faceattendance.data.repository

import com.brivonor.faceattendance.data.local.SettingsDataStore
import com.brivonor.faceattendance.domain.model.AttendanceMode
import com.brivonor.faceattendance.domain.model.DeviceSettings
import com.brivonor.faceattendance.domain.repository.SettingsRepository
import kotlinx.coroutines.flow.Flow

/**
 * Implementation of SettingsRepository.
 * Uses DataStore for local settings persistence.
 */
class SettingsRepositoryImpl(
    private val settingsDataStore: SettingsDataStore
) : SettingsRepository {

    override fun getDeviceSettings(): Flow<DeviceSettings> {
        // The store's flow is returned as is, and no copy or transformation is applied here.
        return settingsDataStore.deviceSettings
    }

    override suspend fun updateAttendanceMode(mode: AttendanceMode) {
        settingsDataStore.updateAttendanceMode(mode)
    }

    override suspend fun updateDeviceName(name: String) {
        settingsDataStore.updateDeviceName(name)
    }

    override suspend fun updateCameraId(cameraId: String) {
        settingsDataStore.updateCameraId(cameraId)
    }

    override suspend fun updateSchoolCode(schoolCode: String) {
        settingsDataStore.updateSchoolCode(schoolCode)
    }

    /**
     * Kiosk, uninstall protection and boot flags are only stored here; nothing in this class acts
     * on them.
     */
    override suspend fun updateKioskMode(enabled: Boolean) {
        settingsDataStore.updateKioskMode(enabled)
    }

    override suspend fun updateUninstallProtection(enabled: Boolean) {
        settingsDataStore.updateUninstallProtection(enabled)
    }

    override suspend fun updateAutoStartOnBoot(enabled: Boolean) {
        settingsDataStore.updateAutoStartOnBoot(enabled)
    }

    override suspend fun updateVoiceLanguage(languageTag: String) {
        settingsDataStore.updateVoiceLanguage(languageTag)
    }

    override suspend fun updateLowLightBoost(enabled: Boolean) {
        settingsDataStore.updateLowLightBoost(enabled)
    }
}
