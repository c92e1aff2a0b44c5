/*
 * Tests of starting on boot and of KioskManager under Robolectric. bootAndWait broadcasts
 * BOOT_COMPLETED to the app's package and polls the shadow application for up to 2 s for a started
 * activity; it returns null if none starts. The kiosk tests build a bare ComponentActivity and
 * call applyPolicies with both flags on and then off. They read the results back from
 * DevicePolicyManager, UserManager restrictions and the lock-task state. As device owner, every
 * checked policy follows the flags; as a plain app, only lock task does, and uninstall stays
 * unblocked.
 */
package com.brivonor.faceattendance.admin

import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.content.Intent
import android.os.Looper
import android.os.UserManager
import androidx.activity.ComponentActivity
import com.brivonor.faceattendance.MainActivity
import com.brivonor.faceattendance.TestSupport
import com.brivonor.faceattendance.data.local.SettingsDataStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Start on boot, and the kiosk lock and uninstall protection. */
@RunWith(RobolectricTestRunner::class)
class BootAndKioskTest {
    private val app = TestSupport.app
    private val dpm get() = app.getSystemService(DevicePolicyManager::class.java)!!
    private val admin get() = KioskDeviceAdminReceiver.getComponentName(app)

    @Before fun setUp() = TestSupport.resetSettings()

    /**
     * The broadcast is handled on the main looper, so the loop idles it on each pass.
     * nextStartedActivity removes and returns the first queued start intent, so a second call sees
     * only newer starts.
     */
    private fun bootAndWait(): Intent? {
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        val end = System.currentTimeMillis() + 2000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            shadowOf(app).nextStartedActivity?.let { return it }
            Thread.sleep(50)
        }
        return null
    }

    @Test fun bootStartsTheAppOnlyWhenAutoStartIsOn() {
        // Settings were just cleared, so auto-start is off and no activity may start. After it is
        // enabled, a boot must start MainActivity.
        assertNull(bootAndWait())
        runBlocking { SettingsDataStore(app).updateAutoStartOnBoot(true) }
        assertEquals(MainActivity::class.java.name, bootAndWait()?.component?.className)
    }

    private fun restricted(restriction: String) =
        app.getSystemService(UserManager::class.java)!!.hasUserRestriction(restriction)

    @Test fun asDeviceOwnerThePoliciesAndLockTaskFollowTheFlags() {
        // Makes the admin receiver the device owner in the DevicePolicyManager shadow, so the
        // owner-only policy calls take effect.
        shadowOf(dpm).setDeviceOwner(admin)
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val kiosk = KioskManager(activity)
        kiosk.applyPolicies(activity, kioskLocked = true, uninstallBlocked = true)
        assertTrue(dpm.isUninstallBlocked(admin, app.packageName))
        assertArrayEquals(arrayOf(app.packageName), dpm.getLockTaskPackages(admin))
        assertTrue(restricted(UserManager.DISALLOW_SAFE_BOOT))
        assertTrue(restricted(UserManager.DISALLOW_USB_FILE_TRANSFER))
        assertTrue(restricted(UserManager.DISALLOW_CONFIG_DATE_TIME))
        assertTrue(shadowOf(activity).isLockTask)

        // Turning both flags off must lift the uninstall block, the checked restrictions and lock
        // task.
        kiosk.applyPolicies(activity, kioskLocked = false, uninstallBlocked = false)
        assertFalse(dpm.isUninstallBlocked(admin, app.packageName))
        assertFalse(restricted(UserManager.DISALLOW_SAFE_BOOT))
        assertFalse(restricted(UserManager.DISALLOW_CONFIG_DATE_TIME))
        assertFalse(shadowOf(activity).isLockTask)
    }

    @Test fun asAPlainAppOnlyLockTaskFollowsTheKioskFlag() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val kiosk = KioskManager(activity)
        kiosk.applyPolicies(activity, kioskLocked = true, uninstallBlocked = true)
        assertFalse(kiosk.isDeviceOwner())
        assertFalse(kiosk.isUninstallBlocked())
        assertFalse(restricted(UserManager.DISALLOW_SAFE_BOOT))
        assertTrue(shadowOf(activity).isLockTask)
        // Even without device ownership, ActivityManager must report the locked lock-task mode.
        assertEquals(
            ActivityManager.LOCK_TASK_MODE_LOCKED,
            app.getSystemService(ActivityManager::class.java)!!.lockTaskModeState
        )
    }
}
