/*
 * Decides liveness from a stream of detected faces. Each processFace call can set a blink flag and
 * a head-movement flag, and once either flag is set the state latches to LIVE until reset clears
 * every flag and the stored yaw. processFrame does no analysis and returns the current state.
 */
package com.brivonor.faceattendance.data.ml

import androidx.camera.core.ImageProxy
import com.google.mlkit.vision.face.Face
import com.brivonor.faceattendance.domain.service.LivenessDetector
import com.brivonor.faceattendance.domain.service.LivenessState
import kotlin.math.abs

class BasicLivenessDetector : LivenessDetector {

    private var state = LivenessState.UNKNOWN

    // Track state
    private var blinkDetected = false
    private var headMovementDetected = false
    private var lastEulerY: Float? = null

    // Threshold for head movement (degrees)
    private val MOVEMENT_THRESHOLD = 5.0f

    override fun processFrame(imageProxy: ImageProxy): LivenessState {
        return state
    }

    fun processFace(face: Face): LivenessState {
        if (state == LivenessState.LIVE) return LivenessState.LIVE
        state = LivenessState.CHECKING

        // 1. Blink Detection
        val leftEye = face.leftEyeOpenProbability ?: -1f
        val rightEye = face.rightEyeOpenProbability ?: -1f

        // A blink means both eye-open probabilities are under 0.2, and -1 marks a missing value.
        // For example, left 0.1 and right 0.15 count as a blink.
        if (leftEye != -1f && leftEye < 0.2f && rightEye < 0.2f) {
            // Eyes closed
            blinkDetected = true
        }

        // 2. Head Movement Detection
        val eulerY = face.headEulerAngleY
        if (lastEulerY != null) {
            // The yaw change is measured between consecutive frames, not from a fixed start.
            // Frames at 2° then 8° give 6°, which is above 5°, so movement is set.
            val diff = abs(eulerY - lastEulerY!!)
            if (diff > MOVEMENT_THRESHOLD) {
                headMovementDetected = true
            }
        }
        lastEulerY = eulerY

        // 3. Decision
        // Require at least one blink OR one subtle head movement
        if (blinkDetected || headMovementDetected) {
            state = LivenessState.LIVE
        }

        return state
    }

    override fun reset() {
        state = LivenessState.UNKNOWN
        blinkDetected = false
        headMovementDetected = false
        lastEulerY = null
    }
}
