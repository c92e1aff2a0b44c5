/*
 * Builds the shared services once in onCreate and exposes them as read-only properties, so every
 * screen reaches the same embedding service, profile store, pending-attendance store and location
 * helper through the Application instance. The embedding backend is chosen at startup by probing
 * the assets for a model file. A one-slot shared flow carries enrollment navigation requests from
 * any caller to whichever screen is collecting it.
 */
package com.brivonor.faceattendance

import android.app.Application
import com.brivonor.faceattendance.data.local.LocalProfileStore
import com.brivonor.faceattendance.data.local.LocalProfileStoreImpl
import com.brivonor.faceattendance.data.local.PendingAttendanceStore
import com.brivonor.faceattendance.data.local.PendingAttendanceStoreImpl
import com.brivonor.faceattendance.data.ml.MobileFaceNetService
import com.brivonor.faceattendance.data.ml.TFLiteFaceEmbeddingService
import com.brivonor.faceattendance.domain.service.FaceEmbeddingService
import com.brivonor.faceattendance.utils.LocationHelper
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Application class — initialises heavy services once so they are shared
 * across all screens via the [faceEmbeddingService] singleton.
 *
 * Uses the bundled ArcFace model when present, otherwise falls back to [MobileFaceNetService].
 */
class BrivoNorApplication : Application() {

    /**
     * Assigned only in onCreate, so reading it earlier throws
     * UninitializedPropertyAccessException, and the private setter keeps other classes from
     * replacing it.
     */
    lateinit var faceEmbeddingService: FaceEmbeddingService
        private set

    lateinit var localProfileStore: LocalProfileStore
        private set

    lateinit var pendingAttendanceStore: PendingAttendanceStore
        private set

    lateinit var locationHelper: LocationHelper
        private set

    // ── Admin navigation signal ───────────────────────────────────────────────
    // Signals a request to navigate to the enrollment screen.
    private val _enrollmentNavigation = MutableSharedFlow<Unit>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    /**
     * With no replay, a signal emitted while nothing is collecting is lost. The single extra slot
     * with DROP_OLDEST means tryEmit never suspends or fails, so rapid repeated triggers collapse
     * into one pending signal for a slow collector.
     */
    val enrollmentNavigation: SharedFlow<Unit> = _enrollmentNavigation.asSharedFlow()

    fun triggerEnrollmentNavigation() {
        _enrollmentNavigation.tryEmit(Unit)
    }

    override fun onCreate() {
        super.onCreate()
        faceEmbeddingService = createFaceEmbeddingService()
        localProfileStore = LocalProfileStoreImpl(this)
        pendingAttendanceStore = PendingAttendanceStoreImpl(this)
        locationHelper = LocationHelper(this)
    }

    private fun createFaceEmbeddingService(): FaceEmbeddingService {
        val hasTflite = try {
            // Opening the asset and closing it at once only checks that it exists. Any exception,
            // such as a missing file, selects the fallback.
            assets.open("arcface.tflite").use { true }
        } catch (_: Exception) {
            false
        }

        if (!hasTflite) {
            return MobileFaceNetService(this)
        }

        // Input size 112 and embedding size 512 are fixed here rather than read from the model, so
        // replacing the asset file means revisiting these arguments.
        return TFLiteFaceEmbeddingService(
            context = this,
            modelFileName = "arcface.tflite",
            inputSize = 112,
            embeddingSize = 512,
            normalization = "minus127.5_div127.5",
            modelVersionName = "ArcFace_V1"
        )
    }

    override fun onLowMemory() {
        super.onLowMemory()
    }
}
