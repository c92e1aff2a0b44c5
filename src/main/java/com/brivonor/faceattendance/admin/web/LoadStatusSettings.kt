/*
 * Returns one DeviceSettings snapshot through first() on the same settings flow that
 * loadDeviceSettings reads.
 */
package com.brivonor.faceattendance.admin.web

import com.brivonor.faceattendance.domain.model.DeviceSettings
import kotlinx.coroutines.flow.first

internal suspend fun WebPanelServer.loadStatusSettings(): DeviceSettings =
    settingsRepository.getDeviceSettings().first()
