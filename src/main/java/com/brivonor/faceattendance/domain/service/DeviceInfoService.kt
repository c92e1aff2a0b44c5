/*
 * Supplies a device identifier through a single suspending call.
 */
package com.brivonor.faceattendance.domain.service

interface DeviceInfoService {
    suspend fun getDeviceId(): String
}
