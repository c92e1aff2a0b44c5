/*
 * Suspends until the settings flow emits its first value, then returns that single snapshot rather
 * than following later changes.
 */
package com.brivonor.faceattendance.admin.web

import com.brivonor.faceattendance.domain.model.DeviceSettings
import kotlinx.coroutines.flow.first

internal suspend fun WebPanelServer.loadDeviceSettings(): DeviceSettings =
    settingsRepository.getDeviceSettings().first()
