/*
 * Robolectric UI tests of how MainActivity starts. With no stored session, the Login screen shows
 * and the device's web panel answers on port 8080. A login against a local MockWebServer first
 * shows the server's error, then opens Attendance and persists the session. Each test launches the
 * activity through ActivityScenario and drives Compose nodes by text or test tag. waitForText
 * polls the semantics tree, because the screen changes only after the server's reply is handled.
 * Screenshots are written through Shots once the checks pass.
 */
package com.brivonor.faceattendance

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.brivonor.faceattendance.data.repository.AuthRepositoryImpl
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The start, and signing the device in through the Login screen. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h700dp-mdpi")
class AppStartTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val server = MockWebServer()

    @After fun tearDown() = server.shutdown()

    /**
     * Polls for up to 10 s until at least one node carries the text, and throws if the time runs
     * out.
     */
    private fun waitForText(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    @Test fun notSignedInShowsLoginAndThePanelAnswers() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.onNodeWithText("Login").assertIsDisplayed()
            // The panel's API refuses a call without a token with 401, while the page itself is
            // served with 200.
            assertEquals(401, TestSupport.panelGet("/api/status"))
            assertEquals(200, TestSupport.panelGet("/"))
            scenario.onActivity { Shots.save(it.window.decorView, "login") }
        }
    }

    @Test fun goodCredentialsOpenAttendanceAndStayStoredBadOnesShowTheServersMessage() {
        // MockWebServer answers in queue order. The first login gets the 401, whose detail text
        // must appear on screen; the second gets the token and the school id.
        server.enqueue(MockResponse().setResponseCode(401).setBody("""{"detail":"Invalid username or password"}"""))
        server.enqueue(MockResponse().setBody("""{"success":true,"token":"t-1","schoolId":"SCH001"}"""))
        TestSupport.pointApiAt(server)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.onNodeWithTag("username").performTextInput("gate1")
            compose.onNodeWithTag("password").performTextInput("wrong")
            compose.onNodeWithText("Login").performClick()
            waitForText("Invalid username or password")

            compose.onNodeWithTag("password").performTextReplacement("gate1pass")
            compose.onNodeWithText("Login").performClick()
            waitForText("Look at the camera")
            // The first recorded request is the failed attempt; only the second one carries the
            // replaced password.
            server.takeRequest()
            assertTrue(server.takeRequest().body.readUtf8().contains("\"password\":\"gate1pass\""))

            // The session is in the encrypted prefs: a new repository reads it, and a new
            // activity starts on Attendance.
            val session = AuthRepositoryImpl(TestSupport.app, TestSupport.api(server)).authSession.value
            assertTrue(session.isAuthenticated)
            assertEquals("SCH001", session.schoolId)
            // recreate rebuilds the activity, which must start on Attendance from the stored
            // session rather than on Login.
            scenario.recreate()
            waitForText("Look at the camera")
            scenario.onActivity { Shots.save(it.window.decorView, "attendance") }
        }
    }
}
