/*
 * Wraps DevicePolicyManager calls that report and apply the app's device-owner and admin state,
 * and toggles lock task mode on an activity. Every query catches exceptions and returns false.
 * applyPolicies changes policies only when the app is device owner, yet still toggles lock task
 * mode whenever an activity is passed, then delegates that toggle to updateLockTaskState.
 */
package com.brivonor.faceattendance.admin

import android.app.Activity
import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.UserManager

/**
 * Helper class for managing Device Owner & Admin state.
 */
class KioskManager(private val context: Context) {

    private val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
    private val adminComponent: ComponentName = KioskDeviceAdminReceiver.getComponentName(context)

    /**
     * Checks if the current application is configured as the Device Owner.
     */
    fun isDeviceOwner(): Boolean {
        return try {
            dpm.isDeviceOwnerApp(context.packageName)
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Checks if the app has Device Administrator activation.
     */
    fun isAdminActive(): Boolean {
        return try {
            dpm.isAdminActive(adminComponent)
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Checks if the app blocks uninstallation.
     */
    fun isUninstallBlocked(): Boolean {
        return try {
            // When the app is not device owner, the system is never asked and the result is always
            // false.
            if (isDeviceOwner()) {
                dpm.isUninstallBlocked(adminComponent, context.packageName)
            } else {
                // If not device owner, we cannot block uninstallation using DPM
                false
            }
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Opens a system intent to request Device Admin activation from the user.
     */
    fun requestDeviceAdminActivation(activity: Activity) {
        val intent = Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN).apply {
            putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent)
            putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, "Protects BrivoNor Face Attendance from accidental or unauthorized uninstallation.")
        }
        // The consent screen runs on its own and its outcome is not returned here, so callers must
        // check isAdminActive again afterwards.
        activity.startActivity(intent)
    }

    /**
     * Applies the security policies.
     */
    fun applyPolicies(activity: Activity?, kioskLocked: Boolean, uninstallBlocked: Boolean) {
        if (isDeviceOwner()) {
            // All device-owner steps share one try, so an exception in an early step skips every
            // later one. For example, a failing setUninstallBlocked leaves the allow list, the
            // restrictions and the status bar unchanged. Allow-listing only this package is what
            // lets startLockTask enter full lock task mode.
            try {
                // 1. Uninstall Block
                dpm.setUninstallBlocked(adminComponent, context.packageName, uninstallBlocked)

                // 2. Lock Task Allow list
                dpm.setLockTaskPackages(adminComponent, arrayOf(context.packageName))

                // 3. Kiosk / Security Restrictions
                if (kioskLocked) {
                    // DISALLOW_CONFIG_DATE_TIME is added or cleared only on API 28 and above.
                    // Older versions get just the safe-boot and USB restrictions.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        dpm.addUserRestriction(adminComponent, UserManager.DISALLOW_CONFIG_DATE_TIME)
                    }
                    dpm.addUserRestriction(adminComponent, UserManager.DISALLOW_SAFE_BOOT)
                    dpm.addUserRestriction(adminComponent, UserManager.DISALLOW_USB_FILE_TRANSFER)
                } else {
                    // Clear the restrictions when kiosk lock is off
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        dpm.clearUserRestriction(adminComponent, UserManager.DISALLOW_CONFIG_DATE_TIME)
                    }
                    dpm.clearUserRestriction(adminComponent, UserManager.DISALLOW_SAFE_BOOT)
                    dpm.clearUserRestriction(adminComponent, UserManager.DISALLOW_USB_FILE_TRANSFER)
                }

                // Disable status bar while kiosk-locked, enable otherwise
                dpm.setStatusBarDisabled(adminComponent, kioskLocked)
            } catch (e: Exception) {
                // Fail gracefully
            }
        }

        // Apply Lock Task Mode
        activity?.let { updateLockTaskState(it, kioskLocked) }
    }

    /**
     * Starts/stops Lock Task Mode based on state change.
     */
    private fun updateLockTaskState(activity: Activity, enable: Boolean) {
        try {
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            // Any mode other than NONE counts as active, including pinned, so start is skipped and
            // stop is attempted in that mode.
            val isLockTaskActive = am.lockTaskModeState != ActivityManager.LOCK_TASK_MODE_NONE

            // Checking the current mode first turns repeated calls with the same flag into no-ops.
            // For example, calling applyPolicies(activity, true, false) twice starts lock task
            // only on the first call.
            if (enable && !isLockTaskActive) {
                activity.startLockTask()
            } else if (!enable && isLockTaskActive) {
                activity.stopLockTask()
            }
        } catch (e: Exception) {
            // Fail safely
        }
    }
}
