package com.brivonor.faceattendance.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * Top-level delegate gives one DataStore per process for the "settings" file.
 */
internal val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")
