package com.brivonor.faceattendance

import android.content.Context
import android.os.Looper
import androidx.camera.core.ImageProxy
import com.brivonor.faceattendance.data.repository.AuthRepositoryImpl
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import standin.camera.CameraFrames
import java.time.Duration
import androidx.test.core.app.ApplicationProvider
import androidx.datastore.preferences.core.edit
import com.brivonor.faceattendance.data.api.ApiService
import com.brivonor.faceattendance.data.local.dataStore
import com.google.mlkit.common.internal.MlKitInitProvider
import com.google.mlkit.common.sdkinternal.MlKitContext
import okhttp3.mockwebserver.MockWebServer
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.net.HttpURLConnection
import java.net.URL

/** What the host and the device's settings provide in a run, set up for tests. */
object TestSupport {
    val app: BrivoNorApplication get() = ApplicationProvider.getApplicationContext()

    /**
     * The settings store is process-wide, as on a device, and a Robolectric sandbox outlives one
     * test: each test that reads settings starts from an empty store.
     */
    fun resetSettings() {
        runBlocking { app.dataStore.edit { it.clear() } }
    }

    /** Points the manifest's API_BASE_URL setting at a local server, as a device's setting would. */
    fun pointApiAt(server: MockWebServer) {
        val context: Context = app
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName)
            .applicationInfo!!.metaData.putString(MainActivity.API_BASE_URL_KEY, server.url("/").toString())
    }

    fun api(server: MockWebServer): ApiService = Retrofit.Builder()
        .baseUrl(server.url("/"))
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(ApiService::class.java)

    /**
     * The host starts the manifest's content providers: ML Kit's context, which InputImage needs.
     * Like a process, a Robolectric sandbox keeps it once started.
     */
    fun startMlKit() {
        if (runCatching { MlKitContext.getInstance() }.isFailure) {
            Robolectric.setupContentProvider(MlKitInitProvider::class.java)
        }
    }

    /** GET on the device's web panel, waiting up to five seconds for it to listen. */
    fun panelGet(path: String, port: Int = 8080): Int {
        val end = System.currentTimeMillis() + 5000
        while (true) {
            try {
                val connection = URL("http://127.0.0.1:$port$path").openConnection() as HttpURLConnection
                return connection.responseCode.also { connection.disconnect() }
            } catch (e: java.io.IOException) {
                if (System.currentTimeMillis() > end) throw e
                Thread.sleep(100)
            }
        }
    }

    /** Signs the device in against [server] (its first reply), as the Login screen does. */
    fun signIn(server: MockWebServer, auth: AuthRepositoryImpl = AuthRepositoryImpl(app, api(server))) {
        server.enqueue(MockResponse().setBody("""{"success":true,"token":"t-1","schoolId":"SCH001"}"""))
        runBlocking { auth.login("SCH001", "gate1", "gate1pass") }
        server.takeRequest()
    }

    /** A 320x240 camera frame from the camera stand-in with one face, or none when [width] is 0. */
    fun frame(x: Float = 0.5f, y: Float = 0.5f, width: Float = 0.4f, turn: Float = 0f, person: Int = 1,
              second: Boolean = false): ImageProxy {
        val picture = CameraFrames.blank(320, 240)
        if (width > 0) CameraFrames.drawFace(picture, 320, 240, x, y, width, turn, person)
        if (second) CameraFrames.drawFace(picture, 320, 240, 0.85f, 0.3f, 0.22f, 0f, person + 1)
        return CameraFrames.frame(picture, 320, 240, 0)
    }

    /** Runs the main looper's due messages (the clock stands still) until [done], for up to 15 s. */
    fun settle(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** Moves the main looper's clock on, running what falls due (frames, delays). */
    fun advance(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
}
