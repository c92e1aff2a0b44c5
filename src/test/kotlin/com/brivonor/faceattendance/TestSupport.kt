package com.brivonor.faceattendance

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.brivonor.faceattendance.data.api.ApiService
import com.google.mlkit.common.internal.MlKitInitProvider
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

    /** The host starts the manifest's content providers: ML Kit's context, which InputImage needs. */
    fun startMlKit() {
        Robolectric.setupContentProvider(MlKitInitProvider::class.java)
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
}
