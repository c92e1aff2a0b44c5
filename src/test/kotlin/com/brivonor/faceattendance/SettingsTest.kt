/*
 * Settings tests on the real repositories. One test drives the Settings screen, opened from
 * Attendance after a sign-in against a MockWebServer. The other test builds a SettingsViewModel by
 * hand. Settings are cleared before each test, since the DataStore outlives a single test in the
 * sandbox. The first test reads the typed device name back through a new SettingsRepositoryImpl,
 * checks that the device ID is stable and shown on screen, and checks that Logout leaves the
 * stored session signed out. The second test checks PIN input rules, and checks that networkStatus
 * follows connectivity callbacks fired through Robolectric's ConnectivityManager shadow.
 */
package com.brivonor.faceattendance

import android.net.ConnectivityManager
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.brivonor.faceattendance.data.local.SettingsDataStore
import com.brivonor.faceattendance.data.repository.AdminPinServiceImpl
import com.brivonor.faceattendance.data.repository.AuthRepositoryImpl
import com.brivonor.faceattendance.data.repository.DeviceInfoServiceImpl
import com.brivonor.faceattendance.data.repository.SettingsRepositoryImpl
import com.brivonor.faceattendance.ui.settings.SettingsViewModel
import com.brivonor.faceattendance.utils.NetworkObserver
import com.brivonor.faceattendance.utils.NetworkStatus
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Device settings from the Attendance screen's settings icon. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h700dp-mdpi")
class SettingsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val server = MockWebServer()
    private val app = TestSupport.app

    @Before fun setUp() = TestSupport.resetSettings()

    @After fun tearDown() = server.shutdown()

    /**
     * Reads the first emission through a fresh repository, so the value comes from the store and
     * not from any screen state.
     */
    private fun storedSettings() = runBlocking { SettingsRepositoryImpl(SettingsDataStore(app)).getDeviceSettings().first() }

    @Test fun aDeviceNameTypedInSettingsIsStoredAndLogoutShowsLogin() {
        TestSupport.signIn(server)
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithContentDescription("Settings").performClick()
            compose.onNodeWithTag("deviceName").performTextInput("Gate A")
            // The typed name may reach the store some time after the input. This loop polls for up
            // to 5 s, letting Compose settle between reads, before the assertion.
            val end = System.currentTimeMillis() + 5000
            while (storedSettings().deviceName != "Gate A" && System.currentTimeMillis() < end) {
                compose.waitForIdle()
                Thread.sleep(20)
            }
            assertEquals("Gate A", storedSettings().deviceName)
            // The ID is read twice to show it is the same on repeated calls, and it must match the
            // text the screen shows.
            val deviceId = runBlocking { DeviceInfoServiceImpl(app).getDeviceId() }
            compose.onNodeWithText("Device ID: $deviceId").assertExists()
            assertEquals(deviceId, runBlocking { DeviceInfoServiceImpl(app).getDeviceId() })
            compose.onNodeWithText("Logout").performScrollTo().performClick()
            compose.waitUntil(5000) { compose.onAllNodesWithText("Login").fetchSemanticsNodes().isNotEmpty() }
        }
        // This check runs after the scenario has closed: a new repository reading the same stored
        // session must see it signed out.
        assertTrue(!AuthRepositoryImpl(app, TestSupport.api(server)).authSession.value.isAuthenticated)
    }

    @Test fun thePinTakesUpToEightDigitsAndTheNetworkStatusFollowsConnectivity() {
        val pins = AdminPinServiceImpl(app)
        val viewModel = SettingsViewModel(
            AuthRepositoryImpl(app, TestSupport.api(server)), SettingsRepositoryImpl(SettingsDataStore(app)),
            DeviceInfoServiceImpl(app), NetworkObserver(app), pins
        )
        val mainLooper = shadowOf(Looper.getMainLooper())
        // Neither input is taken, because one contains a letter and the other has nine digits, so
        // adminPin still reads "****".
        viewModel.onAdminPinChange("12a4")
        viewModel.onAdminPinChange("123456789")
        assertEquals("****", viewModel.adminPin)
        viewModel.onAdminPinChange("24681357")
        // Running the main looper lets the eight-digit PIN be saved. verifyPin on the same service
        // then confirms that the store holds it.
        mainLooper.idle()
        assertEquals("24681357", viewModel.adminPin)
        assertTrue(runBlocking { pins.verifyPin("24681357") })

        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        val network = connectivity.activeNetwork!!
        assertEquals(NetworkStatus.ONLINE, viewModel.networkStatus)
        // The shadow keeps the registered callbacks. Firing onLost and then onAvailable on the
        // active network must turn networkStatus OFFLINE and then ONLINE, each once the looper has
        // delivered the update.
        shadowOf(connectivity).networkCallbacks.forEach { it.onLost(network) }
        mainLooper.idle()
        assertEquals(NetworkStatus.OFFLINE, viewModel.networkStatus)
        shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(network) }
        mainLooper.idle()
        assertEquals(NetworkStatus.ONLINE, viewModel.networkStatus)
    }
}
