package com.brivonor.faceattendance

import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import com.google.mlkit.common.internal.MlKitInitProvider
import com.brivonor.faceattendance.ui.enrollment.EnrollmentStep
import com.brivonor.faceattendance.ui.login.LoginViewModel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import standin.camera.CameraFrames
import java.time.Duration

/**
 * The app's start under Robolectric, not part of `mvn test` (surefire excludes it); see the
 * README. Keeps MainActivity up for -Dapp.seconds, rewriting target/screenshots/app.png every two
 * seconds. With -Dapp.face=N the camera stand-in shows person N to the screen on display (a face
 * that turns a little between frames), so recognition and enrollment can be driven from the panel.
 * -Dapp.login=USER:PASSWORD types those into the Login screen and presses Login;
 * -Dapp.enroll=ID:NAME types them into the Enrollment screen and presses Register once the samples
 * are captured (as a person at the device would).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h700dp-mdpi")
class RunApp {
    @Test fun run() {
        val seconds = (System.getProperty("app.seconds") ?: "30").toLong()
        val person = System.getProperty("app.face")?.takeIf { it.isNotBlank() }?.toInt()
        // The host starts the manifest's content providers (ML Kit's context) before the activity.
        Robolectric.setupContentProvider(MlKitInitProvider::class.java)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val viewModels = ViewModelProvider(activity)
        System.getProperty("app.login")?.takeIf { it.isNotBlank() }?.split(":")?.let { (user, password) ->
            viewModels[LoginViewModel::class.java].apply { username = user; this.password = password; onLoginClick() }
        }
        val enroll = System.getProperty("app.enroll")?.takeIf { it.isNotBlank() }?.split(":")
        println("APP RUNNING for $seconds s (panel on port 8080)")
        val end = System.currentTimeMillis() + seconds * 1000
        var tick = 0
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
            if (person != null && tick % 3 == 0) {
                val analyzer = if (activity.screen == MainActivity.Screen.ENROLLMENT) activity.enrollmentAnalyzer else activity.attendanceAnalyzer
                val turn = if (tick % 6 == 0) -1f else 1f
                val picture = CameraFrames.drawFace(CameraFrames.blank(320, 240), 320, 240, 0.5f, 0.5f, 0.4f, turn, person)
                analyzer.analyze(CameraFrames.frame(picture, 320, 240, 0))
            }
            if (enroll != null && activity.screen == MainActivity.Screen.ENROLLMENT) {
                val vm = activity.enrollmentViewModel
                if (vm?.step == EnrollmentStep.FACE_CAPTURED) {
                    vm.empId = enroll[0]; vm.empName = enroll[1]; vm.saveEmployee()
                } else if (vm?.step == EnrollmentStep.SUCCESS) {
                    activity.screen = MainActivity.Screen.ATTENDANCE  // the Done button
                }
            }
            if (tick++ % 20 == 0) Shots.save(activity.window.decorView.rootView, "app")
        }
        Shots.save(activity.window.decorView.rootView, "app")
        controller.pause().stop().destroy()
        println("APP STOPPED")
    }
}
