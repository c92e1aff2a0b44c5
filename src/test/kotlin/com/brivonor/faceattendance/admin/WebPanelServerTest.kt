/*
 * End-to-end tests of WebPanelServer over real HTTP on 127.0.0.1. In setUp the server is wired to
 * the Application's profile and pending-attendance stores and to the PIN, auth, recognition and
 * settings services. Its ApiService points at a MockWebServer that answers as the school backend.
 * Each test clears settings, starts the panel on a free port, and logs in with PIN 0000 for a
 * bearer token. It then waits out the throttle window before its own calls. call() sends one
 * request and wraps the status, the body and the headers in a Reply. Each test covers one API area
 * and checks both the JSON replies and the stores or files those calls change.
 */
package com.brivonor.faceattendance.admin

import android.os.Build
import com.brivonor.faceattendance.TestSupport
import com.brivonor.faceattendance.admin.web.WebPanelServer
import com.brivonor.faceattendance.data.local.SettingsDataStore
import com.brivonor.faceattendance.data.model.AttendanceSubmitRequest
import com.brivonor.faceattendance.data.repository.AdminPinServiceImpl
import com.brivonor.faceattendance.data.repository.AuthRepositoryImpl
import com.brivonor.faceattendance.data.repository.DeviceInfoServiceImpl
import com.brivonor.faceattendance.data.repository.RecognitionRepositoryImpl
import com.brivonor.faceattendance.data.repository.SettingsRepositoryImpl
import com.brivonor.faceattendance.domain.model.AttendanceMode
import com.brivonor.faceattendance.domain.model.DeviceSettings
import com.brivonor.faceattendance.domain.model.EmployeeProfile
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import standin.camera.CameraFrames
import java.io.File
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL

/** The web admin panel's page and JSON API on the real repositories and stores. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WebPanelServerTest {
    private val app = TestSupport.app
    private val school = MockWebServer()
    /**
     * Binding port 0 lets the system pick a free port. The socket is closed at once, so the panel
     * can bind that port in setUp.
     */
    private val port = ServerSocket(0).use { it.localPort }
    private lateinit var panel: WebPanelServer
    private lateinit var token: String
    private lateinit var auth: AuthRepositoryImpl

    /**
     * json parses the body again on each access. message reads the "message" field and throws if
     * the body is not JSON or lacks that key.
     */
    class Reply(val code: Int, val text: String, val headers: Map<String, List<String>>) {
        val json get() = JSONObject(text)
        val message: String get() = json.getString("message")
    }

    /**
     * bearer defaults to the token from setUp. Tests pass null to call without a header, or
     * another value to check that it is rejected.
     */
    private fun call(method: String, path: String, body: String? = null, bearer: String? = token): Reply {
        val connection = URL("http://127.0.0.1:$port$path").openConnection() as HttpURLConnection
        connection.requestMethod = method
        // Asks the server to close each connection, so HttpURLConnection does not reuse a
        // kept-alive socket between calls to the panel.
        connection.setRequestProperty("Connection", "close")
        if (bearer != null) connection.setRequestProperty("Authorization", "Bearer $bearer")
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(body.toByteArray()) }
        }
        // For status 400 and above, HttpURLConnection's inputStream throws, so the body is read
        // from errorStream instead.
        val stream = if (connection.responseCode < 400) connection.inputStream else connection.errorStream
        // ISO-8859-1 maps each byte to exactly one char. That is why the photo test can compare
        // the text length with the file's byte count.
        return Reply(connection.responseCode, stream.use { String(it.readBytes(), Charsets.ISO_8859_1) }, connection.headerFields)
    }

    /**
     * Login sends no bearer. Its reply carries token and success, or a message when the PIN is
     * refused.
     */
    private fun login(pin: String) = call("POST", "/api/login", """{"pin":"$pin"}""", bearer = null)

    @Before fun setUp() {
        TestSupport.resetSettings()
        val api = TestSupport.api(school)
        val deviceInfo = DeviceInfoServiceImpl(app)
        auth = AuthRepositoryImpl(app, api)
        panel = WebPanelServer(
            app, app, app.localProfileStore, app.pendingAttendanceStore, AdminPinServiceImpl(app), auth, RecognitionRepositoryImpl(api, deviceInfo, app.localProfileStore),
            SettingsRepositoryImpl(SettingsDataStore(app)), deviceInfo, api, port
        )
        panel.start()
        token = login("0000").json.getString("token")
        Thread.sleep(2100)  // past the PIN throttle window that every attempt opens
    }

    @After fun tearDown() {
        panel.stop()
        school.shutdown()
    }

    @Test fun thePageAndItsHeaders() {
        val page = call("GET", "/", bearer = null)
        assertEquals(200, page.code)
        // The page refers to /api/login. Its headers forbid framing and allow scripts from self
        // and inline only.
        assertTrue(page.text.contains("/api/login"))
        assertEquals("DENY", page.headers["X-Frame-Options"]?.single())
        assertTrue(page.headers["Content-Security-Policy"]!!.single().contains("script-src 'self' 'unsafe-inline'"))
        // The favicon gets an empty 204. Unknown page and API paths give 404 even with a valid
        // token.
        assertEquals(204, call("GET", "/favicon.ico", bearer = null).code)
        assertEquals(404, call("GET", "/nowhere").code)
        assertEquals(404, call("GET", "/api/nowhere").code)
    }

    @Test fun loginThrottleTokensAndLogout() {
        // The 1111 attempt right after the blank PIN is still checked, so a 400 for blank input
        // opens no throttle window. The 1111 attempt does open one, so 0000 sent at once is
        // refused with a 2 s wait.
        assertEquals(400, login(" ").code)
        assertEquals("Incorrect PIN", login("1111").message)
        assertEquals("Too many attempts. Try again in 2s.", login("0000").message)
        Thread.sleep(2100)
        val second = login("0000").json.getString("token")
        // The status API needs a token, taken from the Authorization header or from the token
        // query parameter. A missing or unknown value gives 401.
        assertEquals(401, call("GET", "/api/status", bearer = null).code)
        assertEquals(401, call("GET", "/api/status", bearer = "nope").code)
        assertEquals(200, call("GET", "/api/status?token=$second", bearer = null).code)
        // Logout with the setUp token ends both sessions: afterwards the setUp token and the
        // second token are both refused.
        assertEquals(200, call("POST", "/api/auth/logout", "{}").code)
        assertEquals(401, call("GET", "/api/status").code)
        assertEquals(401, call("GET", "/api/status", bearer = second).code)
    }

    @Test fun statusProfilesPhotoRenameAndDelete() {
        // A 40x40 blank bitmap is saved as E1's photo. Its returned path goes into the profile,
        // and the end of the test checks that the file is gone.
        val photo = app.localProfileStore.saveEmployeePhoto("E1", CameraFrames.bitmap(CameraFrames.blank(40, 40), 40, 40))
        app.localProfileStore.saveProfile(EmployeeProfile("E1", "Asha", listOf(0.6f, 0.8f), photo, "MobileFaceNet_V1", "student"))
        app.pendingAttendanceStore.enqueue(AttendanceSubmitRequest("E1", "SC1", "2026-12-16 09:00", 0.0, 0.0), "Asha")

        val status = call("GET", "/api/status").json
        // After resetSettings no device name is stored, so status reports Build.MODEL.
        assertEquals(Build.MODEL, status.getString("deviceName"))
        assertEquals(1, status.getInt("profiles"))
        assertEquals(1, status.getInt("pendingAttendance"))
        assertEquals(port, status.getInt("port"))

        val listed = call("GET", "/api/profiles").json.getJSONArray("profiles").getJSONObject(0)
        assertEquals("Asha", listed.getString("name"))
        assertTrue(listed.getBoolean("hasPhoto"))
        // Lower-case e1 still finds E1, here and in the rename below, and the photo route accepts
        // the token from the query string.
        val image = call("GET", "/api/profiles/photo?empId=e1&token=$token", bearer = null)
        assertEquals(200, image.code)
        assertEquals(File(photo!!).length().toInt(), image.text.length)
        assertEquals(404, call("GET", "/api/profiles/photo?empId=X9").code)

        assertEquals("Name updated", call("POST", "/api/profiles/rename", """{"empId":"e1","name":"Asha R"}""").message)
        assertEquals("Asha R", app.localProfileStore.getProfiles().single().name)
        assertEquals(404, call("POST", "/api/profiles/rename", """{"empId":"X9","name":"Nobody"}""").code)
        // A rename without a name gives 400, and an unknown id gives 404.
        assertEquals(400, call("POST", "/api/profiles/rename", """{"empId":"E1"}""").code)

        // Deleting an unknown id is not an HTTP error: it answers 200 with success false. Deleting
        // E1 removes both the profile and its photo file.
        val missing = call("POST", "/api/profiles/delete", """{"empId":"X9"}""")
        assertEquals(200, missing.code)
        assertFalse(missing.json.getBoolean("success"))
        assertEquals("Profile deleted", call("POST", "/api/profiles/delete", """{"empId":"E1"}""").message)
        assertTrue(app.localProfileStore.getProfiles().isEmpty())
        assertFalse(File(photo).exists())
    }

    @Test fun settingsAreChangedAndReadBack() {
        // The name is sent with surrounding spaces and read back trimmed as "Gate B". The mode is
        // accepted in lower case and stored as STAFF, while an unknown mode gives 400.
        assertEquals(200, call("POST", "/api/settings/device-name", """{"name":" Gate B "}""").code)
        assertEquals(400, call("POST", "/api/settings/attendance-mode", """{"mode":"TEACHER"}""").code)
        assertEquals(200, call("POST", "/api/settings/attendance-mode", """{"mode":"staff"}""").code)
        assertEquals(200, call("POST", "/api/settings/school-code", """{"schoolCode":"SC9"}""").code)
        assertEquals(200, call("POST", "/api/settings/camera", """{"cameraId":"1"}""").code)
        assertEquals(200, call("POST", "/api/settings/kiosk", """{"enabled":true}""").code)
        assertEquals(200, call("POST", "/api/settings/uninstall-protection", """{"enabled":true}""").code)
        assertEquals(200, call("POST", "/api/settings/auto-start", """{"enabled":true}""").code)
        assertEquals(200, call("POST", "/api/settings/voice-language", """{"language":"hi-IN"}""").code)
        assertEquals(200, call("POST", "/api/settings/low-light", """{"enabled":true}""").code)
        // A JSON array where an object is expected gives 400.
        assertEquals(400, call("POST", "/api/settings/voice-language", "[1]").code)
        val s = call("GET", "/api/settings").json
        assertEquals("Gate B", s.getString("deviceName"))
        assertEquals("STAFF", s.getString("attendanceMode"))
        assertEquals("SC9", s.getString("schoolCode"))
        assertEquals("1", s.getString("selectedCameraId"))
        assertEquals("hi-IN", s.getString("voiceLanguage"))
        listOf("kioskModeEnabled", "uninstallProtectionEnabled", "autoStartOnBoot", "lowLightBoostEnabled")
            .forEach { assertTrue(it, s.getBoolean(it)) }
        // A new repository reads every setting back from the store.
        assertEquals(
            DeviceSettings("Gate B", AttendanceMode.STAFF, "1", "SC9", true, true, true, "hi-IN", true),
            runBlocking { SettingsRepositoryImpl(SettingsDataStore(app)).getDeviceSettings().first() }
        )
    }

    @Test fun pinChange() {
        // A three-digit new PIN is refused with 400. The wrong old PIN opens the throttle window,
        // so each later PIN check waits 2.1 s first.
        assertEquals(400, call("POST", "/api/admin/change-pin", """{"oldPin":"0000","newPin":"123"}""").code)
        assertEquals("Current PIN is incorrect", call("POST", "/api/admin/change-pin", """{"oldPin":"9999","newPin":"4321"}""").message)
        Thread.sleep(2100)
        assertEquals("Admin PIN updated", call("POST", "/api/admin/change-pin", """{"oldPin":"0000","newPin":"4321"}""").message)
        Thread.sleep(2100)
        // After the change, the old PIN is refused with 401 and the new one signs in.
        assertEquals(401, login("0000").code)
        Thread.sleep(2100)
        assertTrue(login("4321").json.getBoolean("success"))
    }

    @Test fun enrollmentStartOpensEnrollmentOnTheDevice() = runBlocking {
        // UNDISPATCHED runs the coroutine up to first(), so the collector is subscribed before the
        // POST is sent. withTimeout fails the test if nothing arrives within 5 s.
        val signal = async(Dispatchers.Default, start = CoroutineStart.UNDISPATCHED) {
            withTimeout(5000) { app.enrollmentNavigation.first() }
        }
        assertEquals(200, call("POST", "/api/enrollment/start", "{}").code)
        signal.await()
    }

    @Test fun profileSyncNeedsASignedInDeviceAndMergesTheSchoolsPeople() {
        // Before sign-in, the sync is refused with 401. signIn consumes its own login reply, so
        // the reply queued next answers the sync.
        assertEquals(401, call("POST", "/api/profiles/sync", "{}").code)
        TestSupport.signIn(school, auth)
        // Four records arrive: S1 with emp_id, S2 with person_id, S3 with an all-zero embedding,
        // and one with no id. Only S1 and S2 are stored, so synced is 2.
        school.enqueue(MockResponse().setBody("""{"success":true,"profiles":[
            {"emp_id":"S1","name":"Ravi","person_type":"student","embedding":[0.6,0.8]},
            {"person_id":"S2","name":"Meera","embedding":[1.0,0.0]},
            {"emp_id":"S3","name":"Broken","embedding":[0.0,0.0]},
            {"name":"No id","embedding":[0.0,1.0]}]}"""))
        val reply = call("POST", "/api/profiles/sync", "{}")
        assertEquals(2, reply.json.getInt("synced"))
        // The sync request carries the school id SCH001 from the signed-in session.
        assertEquals("/api/v1/faces/sync?school_id=SCH001", school.takeRequest().path)
        assertEquals(setOf("S1", "S2"), app.localProfileStore.getProfiles().map { it.empId }.toSet())
    }

    @Test fun pendingAttendanceIsListedAndSynced() {
        listOf("A1", "A2", "A3").forEach {
            app.pendingAttendanceStore.enqueue(AttendanceSubmitRequest(it, "SC1", "2026-12-16 09:00", 12.9, 77.6), "Person $it")
        }
        // The listing keeps the queue's order, so A1 comes first.
        val listed = call("GET", "/api/attendance/pending").json
        assertEquals(3, listed.getInt("count"))
        assertEquals("A1", listed.getJSONArray("records").getJSONObject(0).getString("empId"))
        // Replies are used in queue order: A1 gets a success, A2 a 404 and A3 a 503. synced is 2
        // and only A3 stays queued, so the 404 removes its record just as the success does, while
        // the 503 keeps its record.
        school.enqueue(MockResponse().setBody("""{"success":true,"message":"Attendance recorded"}"""))
        school.enqueue(MockResponse().setResponseCode(404).setBody("""{"success":false}"""))
        school.enqueue(MockResponse().setResponseCode(503))
        assertEquals(2, call("POST", "/api/attendance/sync", "{}").json.getInt("synced"))
        assertEquals(listOf("A3"), app.pendingAttendanceStore.getAll().map { it.request.emp_id })
    }
}
