/*
 * Relaunches MainActivity after the device boots, but only when the stored device settings enable
 * auto-start. The settings are read on an IO coroutine while goAsync keeps the broadcast open.
 */
package com.brivonor.faceattendance.admin

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.brivonor.faceattendance.MainActivity
import com.brivonor.faceattendance.data.local.SettingsDataStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class BootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            // A third, non-standard boot action string is handled exactly like the two platform
            // boot actions.
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_LOCKED_BOOT_COMPLETED,
            "android.intent.action.QUICKBOOT_POWERON" -> {
                // goAsync keeps the broadcast alive after onReceive returns. The finally block
                // must call finish on every path, exceptions included, or the system treats the
                // receiver as unfinished.
                val pendingResult = goAsync()
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        val appContext = context.applicationContext
                        val settingsStore = SettingsDataStore(appContext)
                        // first() reads the current settings once instead of collecting later
                        // updates.
                        val deviceSettings = settingsStore.deviceSettings.first()

                        if (deviceSettings.autoStartOnBoot) {
                            val launchIntent = Intent(appContext, MainActivity::class.java).apply {
                                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            }
                            context.startActivity(launchIntent)
                        }
                    } catch (e: Exception) {
                        // Ignore safely in receiver
                    } finally {
                        pendingResult.finish()
                    }
                }
            }
        }
    }
}
