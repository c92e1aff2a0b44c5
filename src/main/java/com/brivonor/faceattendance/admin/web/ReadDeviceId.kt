/*
 * Returns the device ID from deviceInfoService, suspending until the service supplies it.
 */
package com.brivonor.faceattendance.admin.web

internal suspend fun WebPanelServer.readDeviceId(): String = deviceInfoService.getDeviceId()
