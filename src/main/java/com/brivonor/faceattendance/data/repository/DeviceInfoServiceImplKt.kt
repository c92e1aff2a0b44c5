package com.brivonor.faceattendance.data.repository

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * Top-level delegate gives one DataStore per process for the "device_info" file.
 */
internal val Context.deviceDataStore: DataStore<Preferences> by preferencesDataStore(name = "device_info")
