/*
 * The device-admin receiver that KioskManager names as its admin component; the manifest declares
 * it with BIND_DEVICE_ADMIN and the policies in res/xml/device_admin.xml.
 */
package com.brivonor.faceattendance.admin

import android.app.admin.DeviceAdminReceiver
import android.content.ComponentName
import android.content.Context

class KioskDeviceAdminReceiver : DeviceAdminReceiver() {
    companion object {
        fun getComponentName(context: Context): ComponentName =
            ComponentName(context.applicationContext, KioskDeviceAdminReceiver::class.java)
    }
}
