/*
 * Gives the installation a persistent identifier. The first call finds no stored value, generates
 * a random UUID and saves it in the "device_info" Preferences DataStore. Later calls read that
 * stored value back.
 */
package com.brivonor.faceattendance.data.repository

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.brivonor.faceattendance.domain.service.DeviceInfoService
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * The preferencesDataStore delegate keeps one DataStore instance per process for this name.
 */
internal val Context.deviceDataStore: DataStore<Preferences> by preferencesDataStore(name = "device_info")

class DeviceInfoServiceImpl(private val context: Context) : DeviceInfoService {
    private val KEY_DEVICE_ID = stringPreferencesKey("device_id")

    override suspend fun getDeviceId(): String {
        val storedDeviceId = context.deviceDataStore.data.map { preferences ->
            preferences[KEY_DEVICE_ID]
        }.first()

        if (storedDeviceId != null) return storedDeviceId

        val newDeviceId = UUID.randomUUID().toString()
        // The id is written before it is returned, so the next call finds it and skips generation.
        context.deviceDataStore.edit { preferences ->
            preferences[KEY_DEVICE_ID] = newDeviceId
        }
        return newDeviceId
    }
}
