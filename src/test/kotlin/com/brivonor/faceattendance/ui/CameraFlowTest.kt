/*
 * Drives the attendance and enrollment screens end to end: synthetic CameraFrames go into the
 * activity's analyzers, the ViewModels react, and a MockWebServer answers and records the app's
 * HTTP calls. show() passes one frame at a time and waits for each proxy to be closed, so no frame
 * overlaps the analysis of the one before it. Setup must run before the activity launches, because
 * the API has to point at this server by then. The tests check guidance text, terminal states,
 * captured sample counts, the stored profile and the JSON bodies the server received.
 */
package com.brivonor.faceattendance.ui

import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.brivonor.faceattendance.MainActivity
import com.brivonor.faceattendance.TestSupport
import com.brivonor.faceattendance.TestSupport.advance
import com.brivonor.faceattendance.TestSupport.frame
import com.brivonor.faceattendance.TestSupport.settle
import com.brivonor.faceattendance.data.local.LocalProfileStoreImpl
import com.brivonor.faceattendance.data.ml.FaceAnalyzer
import com.brivonor.faceattendance.domain.model.TerminalState
import com.brivonor.faceattendance.ui.attendance.AttendanceViewModel
import com.brivonor.faceattendance.ui.enrollment.EnrollmentStep
import com.brivonor.faceattendance.ui.enrollment.EnrollmentViewModel
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import standin.camera.CameraFrames
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Camera frames (the camera stand-in) through the screens' FaceAnalyzer, the
 * ViewModel, the embedding service, the repository and ApiService to a local server.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CameraFlowTest {
    /**
     * A new server for each test, shut down in tearDown.
     */
    private val server = MockWebServer()
    private val app = TestSupport.app

    /**
     * ML Kit starts first, then settings are reset and the API base is aimed at this server, all
     * before any activity is launched.
     */
    @Before fun setUp() {
        TestSupport.startMlKit()
        TestSupport.resetSettings()
        TestSupport.pointApiAt(server)
    }

    @After fun tearDown() = server.shutdown()

    /**
     * The analyzer closes each proxy when it is done with it, so waiting on isClosed keeps the
     * frames strictly in sequence.
     */
    private fun show(analyzer: FaceAnalyzer, vararg frames: androidx.camera.core.ImageProxy) = frames.forEach {
        analyzer.analyze(it)
        settle { (it as CameraFrames.Proxy).isClosed }
    }

    /** A centred face in a portrait picture, delivered as the sensor sees it: a quarter turn left, rotation 90. */
    private fun portrait(width: Float): androidx.camera.core.ImageProxy {
        val upright = CameraFrames.drawFace(CameraFrames.blank(240, 320), 240, 320, 0.5f, 0.5f, width, 0f, 1)
        // Rotates the upright 240×320 picture into a 320×240 buffer: buffer pixel (x, y) takes
        // upright pixel (239 − y, x), so upright (0, 0) lands at buffer (0, 239), which rotation
        // 90 turns back upright.
        return CameraFrames.frame(IntArray(320 * 240) { upright[(it % 320) * 240 + 239 - it / 320] }, 320, 240, 90)
    }

    /** Two frames of a centred face that turns: live, so the armed analyzer captures it. */
    private fun turningFace(analyzer: FaceAnalyzer, person: Int = 1) =
        show(analyzer, frame(turn = -1f, person = person), frame(turn = 1f, person = person))

    /**
     * Each single frame below shows one problem, and the guidance text names it.
     */
    @Test fun guidanceFollowsTheFaceAndALiveFaceIsCapturedOnceForEachOutcome() {
        TestSupport.signIn(server)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            lateinit var activity: MainActivity
            scenario.onActivity { activity = it }
            val vm = ViewModelProvider(activity)[AttendanceViewModel::class.java]
            val analyzer = activity.attendanceAnalyzer
            // Lets pending work on the screen run before the first frame arrives.
            advance(100)

            show(analyzer, frame(width = 0f)); assertEquals("Look at the camera", vm.instructionText)
            show(analyzer, frame(second = true)); assertEquals("Only one person at a time", vm.instructionText)
            show(analyzer, frame(width = 0.2f)); assertEquals("Move closer", vm.instructionText)
            show(analyzer, frame(x = 0.2f)); assertEquals("Center your face", vm.instructionText)
            // Sizes are measured against the upright frame: 35% of its width is near enough.
            show(analyzer, portrait(0.35f)); assertEquals("Please blink or move slightly", vm.instructionText)
            // Two identical frames do not turn, so nothing counts as live and nothing is captured.
            show(analyzer, frame(), frame()); assertEquals("Please blink or move slightly", vm.instructionText)
            assertEquals(TerminalState.SCANNING, vm.terminalState)
            // The one request counted so far comes from signIn, so no attendance has been
            // submitted.
            assertEquals(0, server.requestCount - 1)

            // Each reply pairs with the terminal state it must produce; the empty body stands for
            // an HTTP 500.
            val replies = listOf(
                """{"matched":true,"personName":"Asha","attendanceAlreadyMarked":false,"message":"Attendance marked"}""" to TerminalState.RECOGNIZED,
                """{"matched":true,"personName":"Asha","attendanceAlreadyMarked":true,"message":"Already marked today"}""" to TerminalState.ALREADY_MARKED,
                """{"matched":false,"message":"No such person"}""" to TerminalState.NOT_RECOGNIZED,
                "" to TerminalState.ERROR
            )
            for ((body, expected) in replies) {
                server.enqueue(if (body.isEmpty()) MockResponse().setResponseCode(500) else MockResponse().setBody(body))
                turningFace(analyzer)
                // Waits until the state leaves both SCANNING and PROCESSING.
                settle { vm.terminalState != TerminalState.SCANNING && vm.terminalState != TerminalState.PROCESSING }
                assertEquals(expected, vm.terminalState)
                // More frames during the result neither capture nor call the server again.
                turningFace(analyzer)
                // The submission carries the school id, the mode in upper case and a 128-value
                // embedding.
                val sent = JSONObject(server.takeRequest(5, TimeUnit.SECONDS)!!.body.readUtf8())
                assertEquals("SCH001", sent.getString("schoolId"))
                assertEquals("STUDENT", sent.getString("attendanceMode"))
                assertEquals(128, sent.getJSONArray("embedding").length())
                // Nothing more arrives within 200 ms, so the second turning face shown during the
                // result sent nothing.
                assertNull(server.takeRequest(200, TimeUnit.MILLISECONDS))
                when (expected) {
                    TerminalState.RECOGNIZED, TerminalState.ALREADY_MARKED -> assertEquals("Asha", vm.recognizedPersonName)
                    TerminalState.NOT_RECOGNIZED -> assertEquals("No such person", vm.attendanceStatusMessage)
                    else -> assertEquals("Unable to connect to server", vm.attendanceStatusMessage)
                }
                // After 5 s the result is cleared, and the extra step lets the reset run, back to
                // SCANNING with no name shown.
                advance(5_000)
                advance(100)
                assertEquals(TerminalState.SCANNING, vm.terminalState)
                assertNull(vm.recognizedPersonName)
            }
        }
    }

    /** The panel's "start enrollment": the activity opens Enrollment with a new ViewModel. */
    private fun openEnrollment(scenario: ActivityScenario<MainActivity>): Pair<MainActivity, EnrollmentViewModel> {
        // The activity opens Enrollment when the app's navigation trigger fires; settle waits
        // until its ViewModel exists.
        lateinit var activity: MainActivity
        scenario.onActivity { activity = it }
        app.triggerEnrollmentNavigation()
        settle { activity.enrollmentViewModel != null }
        advance(100)
        return activity to activity.enrollmentViewModel!!
    }

    private fun captureSample(activity: MainActivity, vm: EnrollmentViewModel, person: Int) {
        // Remembers the count so the wait below ends only once this sample has been added and its
        // embedding is finished.
        val before = vm.capturedCount
        turningFace(activity.enrollmentAnalyzer, person)
        settle { vm.capturedCount > before && !vm.isProcessingEmbedding }
        advance(100)
    }

    @Test fun enrollmentTakesThreeSamplesChecksTheDetailsAndRegistersLocallyAndOnTheServer() {
        TestSupport.signIn(server)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            val (activity, vm) = openEnrollment(scenario)
            // Three samples are enough to reach FACE_CAPTURED.
            repeat(3) { captureSample(activity, vm, person = 7) }
            assertEquals(EnrollmentStep.FACE_CAPTURED, vm.step)

            // addMoreSample goes back to SCANNING, and one more capture makes 4.
            vm.addMoreSample()
            advance(100)
            assertEquals(EnrollmentStep.SCANNING, vm.step)
            captureSample(activity, vm, person = 7)
            assertEquals(4, vm.capturedCount)
            assertEquals(EnrollmentStep.FACE_CAPTURED, vm.step)

            // retakeFace clears every sample, so the count restarts from 0.
            vm.retakeFace()
            advance(100)
            assertEquals(0, vm.capturedCount)
            repeat(4) { captureSample(activity, vm, person = 7) }
            assertEquals(EnrollmentStep.FACE_CAPTURED, vm.step)

            vm.saveEmployee()
            // The id is checked first, and a name of only spaces counts as missing.
            assertEquals("Please enter Employee ID", vm.statusMessage)
            vm.empId = "S7"
            vm.empName = "  "
            vm.saveEmployee()
            assertEquals("Please enter Employee Name", vm.statusMessage)

            server.enqueue(MockResponse().setBody("""{"success":true,"message":"Enrolled Meera"}"""))
            vm.empName = "Meera"
            vm.saveEmployee()
            settle { vm.step == EnrollmentStep.SUCCESS }
            // The count in the message includes the primary sample, so 4 samples leave 3 extras on
            // the stored profile.
            assertEquals("Meera registered with 4 sample(s)!", vm.statusMessage)
            val profile = LocalProfileStoreImpl(app).getProfiles().single()
            assertEquals("S7", profile.empId)
            assertEquals(3, profile.extraEmbeddings!!.size)
            assertTrue(File(profile.imagePath!!).length() > 0)
            val enroll = server.takeRequest(5, TimeUnit.SECONDS)!!
            // The upload goes to the enroll endpoint, with snake_case fields, the same 128-value
            // embedding and a non-empty base64 photo.
            assertEquals("/api/v1/faces/enroll", enroll.path)
            val body = JSONObject(enroll.body.readUtf8())
            assertEquals("S7", body.getString("emp_id"))
            assertEquals("SCH001", body.getString("school_id"))
            assertEquals(128, body.getJSONArray("embedding").length())
            assertTrue(body.getString("photo_base64").isNotEmpty())
        }
    }

    @Test fun aFailedLocalSaveEndsInError() {
        // A directory at the profile file's path leaves the store unable to write; no sign-in or
        // server reply is set up.
        File(app.filesDir, "employee_profiles.json").mkdirs()  // the store cannot write its file
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            val (activity, vm) = openEnrollment(scenario)
            repeat(3) { captureSample(activity, vm, person = 4) }
            vm.empId = "S4"
            vm.empName = "Kiran"
            vm.saveEmployee()
            // Waits until the save is no longer SAVING or FACE_CAPTURED, then expects ERROR with
            // the local-save message.
            settle { vm.step != EnrollmentStep.SAVING && vm.step != EnrollmentStep.FACE_CAPTURED }
            assertEquals(EnrollmentStep.ERROR, vm.step)
            assertEquals("Failed to save locally. Try again.", vm.statusMessage)
        }
    }
}
