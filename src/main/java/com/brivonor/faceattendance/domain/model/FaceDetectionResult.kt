package com.brivonor.faceattendance.domain.model

import android.graphics.Bitmap
import android.graphics.Rect
import com.brivonor.faceattendance.domain.service.LivenessState

/**
 * Result from face detection analyzer.
 * Carries the detection state along with the liveness state,
 * the face bounds and the captured bitmap.
 */
data class FaceDetectionResult(
    val state: FaceDetectionState = FaceDetectionState.NO_FACE,
    /** Liveness check result. UNKNOWN by default. */
    val livenessState: LivenessState = LivenessState.UNKNOWN,
    /** Bounding box of the detected face. Null when no face. */
    val faceBounds: Rect? = null,
    val capturedImage: Bitmap? = null,
    val imageWidth: Int = 0,
    val imageHeight: Int = 0,
    val detectionLatencyMs: Long = 0
)
