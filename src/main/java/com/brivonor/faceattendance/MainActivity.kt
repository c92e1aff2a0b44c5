/*
 * The start: builds the real services (the ApiService through Retrofit and Gson, the repositories,
 * the network observer), the ViewModels and the screens, serves the web admin panel on its port and
 * announces it over mDNS, keeps the kiosk policies and the voice language in step with the
 * settings, and opens enrollment when the panel asks for it.
 */
package com.brivonor.faceattendance

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.brivonor.faceattendance.admin.KioskManager
import com.brivonor.faceattendance.admin.web.WebPanelServer
import com.brivonor.faceattendance.data.api.ApiService
import com.brivonor.faceattendance.data.local.SettingsDataStore
import com.brivonor.faceattendance.data.ml.FaceAnalyzer
import com.brivonor.faceattendance.data.repository.AdminPinServiceImpl
import com.brivonor.faceattendance.data.repository.AuthRepositoryImpl
import com.brivonor.faceattendance.data.repository.DeviceInfoServiceImpl
import com.brivonor.faceattendance.data.repository.RecognitionRepositoryImpl
import com.brivonor.faceattendance.data.repository.SettingsRepositoryImpl
import com.brivonor.faceattendance.domain.model.DeviceSettings
import com.brivonor.faceattendance.domain.model.FaceDetectionState
import com.brivonor.faceattendance.ui.ViewModelFactory
import com.brivonor.faceattendance.ui.attendance.AttendanceScreen
import com.brivonor.faceattendance.ui.attendance.AttendanceViewModel
import com.brivonor.faceattendance.ui.enrollment.EnrollmentScreen
import com.brivonor.faceattendance.ui.enrollment.EnrollmentViewModel
import com.brivonor.faceattendance.ui.login.LoginScreen
import com.brivonor.faceattendance.ui.login.LoginViewModel
import com.brivonor.faceattendance.ui.settings.SettingsScreen
import com.brivonor.faceattendance.ui.settings.SettingsViewModel
import com.brivonor.faceattendance.utils.MdnsAdvertiser
import com.brivonor.faceattendance.utils.NetworkObserver
import com.brivonor.faceattendance.utils.VoiceMessageHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Keeps the one set of ViewModels, analyzers and services for the Activity's lifetime. The visible
 * screen comes from two things read together in setContent: the Compose state `screen` and the
 * auth session.
 */
class MainActivity : ComponentActivity() {

    /**
     * Lists the screens chosen through `screen`. Login has no value here: it is shown whenever the
     * session is not authenticated, unless enrollment is open.
     */
    enum class Screen { ATTENDANCE, SETTINGS, ENROLLMENT }

    private lateinit var webPanelServer: WebPanelServer
    private lateinit var mdnsAdvertiser: MdnsAdvertiser
    private lateinit var voiceHelper: VoiceMessageHelper

    /**
     * Assigned in onCreate before setContent runs. The camera that feeds attendanceAnalyzer is
     * bound only from the composed screen, so the property is set before any result reaches the
     * analyzer's callback.
     */
    private lateinit var attendanceViewModel: AttendanceViewModel
    /**
     * Holds the ViewModel of the enrollment screen now composed, replaced on every opening. It
     * stays null until enrollment is first opened, so enrollmentAnalyzer's results go nowhere
     * before then. Code in the module can read it, but only this class sets it.
     */
    internal var enrollmentViewModel: EnrollmentViewModel? = null
        private set

    /** The camera screens' analyzers; CameraX (or the camera stand-in) hands them the frames. */
    internal val attendanceAnalyzer: FaceAnalyzer = FaceAnalyzer { result ->
        attendanceViewModel.onFaceDetectionResult(result)
        // The ViewModel receives the result first. Only a CAPTURED result then calls resetLiveness
        // on this same analyzer; other states leave it alone.
        if (result.state == FaceDetectionState.CAPTURED) attendanceAnalyzer.resetLiveness()
    }
    /**
     * Wired like attendanceAnalyzer, but it goes through the nullable enrollmentViewModel, so it
     * always reaches the ViewModel of the latest enrollment opening.
     */
    internal val enrollmentAnalyzer: FaceAnalyzer = FaceAnalyzer { result ->
        enrollmentViewModel?.onFaceDetectionResult(result)
        if (result.state == FaceDetectionState.CAPTURED) enrollmentAnalyzer.resetLiveness()
    }

    /**
     * Compose state. Writing it from a button callback or from the enrollment collector below
     * recomposes the setContent tree and switches the screen.
     */
    internal var screen by mutableStateOf(Screen.ATTENDANCE)
    /**
     * Folded into the enrollment ViewModel key. The first opening uses "enrollment-1" and the
     * second "enrollment-2", so each opening gets a new key and ViewModelProvider builds a fresh
     * EnrollmentViewModel.
     */
    private var enrollmentVisit by mutableIntStateOf(0)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast holds only when the manifest names BrivoNorApplication as the application
        // class. It supplies the shared stores, the embedding service and enrollmentNavigation.
        val app = application as BrivoNorApplication

        // Retrofit rejects a base URL that does not end in '/', so the manifest value must keep
        // the trailing slash that the default has.
        val apiService = Retrofit.Builder()
            .baseUrl(apiBaseUrl())
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
        val authRepository = AuthRepositoryImpl(app, apiService)
        val settingsRepository = SettingsRepositoryImpl(SettingsDataStore(app))
        val deviceInfoService = DeviceInfoServiceImpl(app)
        val recognitionRepository = RecognitionRepositoryImpl(apiService, deviceInfoService, app.localProfileStore)
        val adminPinService = AdminPinServiceImpl(app)
        // The same repository instances go to this factory, the enrollment factory and the web
        // panel, so every screen and the panel share one auth session and one settings store.
        val factory = ViewModelFactory(
            authRepository, settingsRepository, app.faceEmbeddingService, recognitionRepository,
            deviceInfoService, NetworkObserver(app), adminPinService
        )
        // Created before the enrollment factory, whose ViewModels capture it, and before the
        // collector that sets its language.
        voiceHelper = VoiceMessageHelper(this)
        // Scoped to this Activity's ViewModelStore. If a ViewModel is already stored there, it is
        // returned and the factory is not asked again.
        val provider = ViewModelProvider(this, factory)
        val loginViewModel = provider[LoginViewModel::class.java]
        attendanceViewModel = provider[AttendanceViewModel::class.java]
        val settingsViewModel = provider[SettingsViewModel::class.java]
        // EnrollmentViewModel also needs voiceHelper and localProfileStore, which ViewModelFactory
        // does not get. This factory ignores modelClass and always builds an EnrollmentViewModel,
        // so it is asked only for that class.
        val enrollmentFactory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = EnrollmentViewModel(
                app.faceEmbeddingService, app.localProfileStore, recognitionRepository, authRepository,
                voiceHelper, settingsRepository
            ) as T
        }

        // The panel works through the same stores and repositories as the screens, so its changes
        // show up in the flows the screens collect.
        webPanelServer = WebPanelServer(
            app, app, app.localProfileStore, app.pendingAttendanceStore, adminPinService, authRepository,
            recognitionRepository, settingsRepository, deviceInfoService, apiService
        )
        mdnsAdvertiser = MdnsAdvertiser(app)
        // Server start and mDNS registration run on the IO dispatcher, off the main thread. A
        // failed start is only logged, and advertising on DEFAULT_PORT follows in either case.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                webPanelServer.start()
            } catch (e: Exception) {
                Log.w("MainActivity", "Web panel not started: ${e.message}")
            }
            mdnsAdvertiser.start(WebPanelServer.DEFAULT_PORT)
        }

        val kioskManager = KioskManager(this)
        // Policies are reapplied only when the kiosk/uninstall pair changes. Edits to other
        // settings emit the same pair, and distinctUntilChanged drops them. The first emission
        // always applies.
        lifecycleScope.launch {
            settingsRepository.getDeviceSettings()
                .map { it.kioskModeEnabled to it.uninstallProtectionEnabled }
                .distinctUntilChanged()
                .collect { (kiosk, uninstall) -> kioskManager.applyPolicies(this@MainActivity, kiosk, uninstall) }
        }
        // Changes the voice language only when voiceLanguage itself changes, starting with the
        // stored value.
        lifecycleScope.launch {
            settingsRepository.getDeviceSettings().map { it.voiceLanguage }.distinctUntilChanged()
                .collect { voiceHelper.setLanguage(it) }
        }
        lifecycleScope.launch {
            // Every event opens enrollment unless it is already showing. In that case the current
            // ViewModel and its samples stay. The visit counter is bumped before the switch, so
            // the screen composes with a new key.
            app.enrollmentNavigation.collect {
                if (screen != Screen.ENROLLMENT) {
                    enrollmentVisit++
                    screen = Screen.ENROLLMENT
                }
            }
        }

        // The permissions are requested only when the camera is not granted. Location is requested
        // together with it, so with the camera already granted, location is never asked for here.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION), 1)
        }

        setContent {
            MaterialTheme {
                Surface {
                    val session by authRepository.authSession.collectAsState()
                    val settings by settingsRepository.getDeviceSettings().collectAsState(DeviceSettings())
                    when {
                        // Enrollment comes first in this `when`, so it shows even when the session
                        // is not authenticated.
                        screen == Screen.ENROLLMENT -> {
                            // A new ViewModel for every opening, so no earlier samples carry over.
                            val viewModel = ViewModelProvider(this, enrollmentFactory)["enrollment-$enrollmentVisit", EnrollmentViewModel::class.java]
                            // Published so that enrollmentAnalyzer feeds the ViewModel of this
                            // opening.
                            enrollmentViewModel = viewModel
                            // The system back button leaves enrollment the same way the Done
                            // button does.
                            BackHandler { screen = Screen.ATTENDANCE }
                            EnrollmentScreen(viewModel, enrollmentAnalyzer, settings.selectedCameraId) {
                                screen = Screen.ATTENDANCE
                            }
                        }
                        !session.isAuthenticated -> {
                            // Runs once each time this branch enters composition. It resets
                            // `screen`, so that after a logout from settings the next login lands
                            // on attendance.
                            LaunchedEffect(Unit) { screen = Screen.ATTENDANCE }
                            LoginScreen(loginViewModel)
                        }
                        screen == Screen.SETTINGS -> {
                            BackHandler { screen = Screen.ATTENDANCE }
                            SettingsScreen(settingsViewModel) { screen = Screen.ATTENDANCE }
                        }
                        else -> AttendanceScreen(attendanceViewModel, attendanceAnalyzer, settings.selectedCameraId) {
                            screen = Screen.SETTINGS
                        }
                    }
                }
            }
        }
    }

    /** The school's server, from the manifest's API_BASE_URL meta-data. */
    private fun apiBaseUrl(): String {
        // The String/int overload of getApplicationInfo is deprecated on newer API levels in
        // favour of the flags-object overload.
        @Suppress("DEPRECATION")
        val info = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
        // Falls back to the default when the manifest has no meta-data bundle or the bundle lacks
        // the key.
        return info.metaData?.getString(API_BASE_URL_KEY) ?: DEFAULT_API_BASE_URL
    }

    /**
     * The server is stopped on the main thread. The mDNS stop runs on its own thread, so onDestroy
     * does not wait for it.
     */
    override fun onDestroy() {
        super.onDestroy()
        webPanelServer.stop()
        Thread { mdnsAdvertiser.stop() }.start()
        voiceHelper.shutdown()
    }

    companion object {
        const val API_BASE_URL_KEY = "com.brivonor.faceattendance.API_BASE_URL"
        const val DEFAULT_API_BASE_URL = "http://127.0.0.1:8000/"
    }
}
