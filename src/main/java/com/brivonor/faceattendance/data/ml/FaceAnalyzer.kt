/*
 * Runs each camera frame through the shared face detector, grades a single face for size, position
 * and pose, feeds it to a liveness detector, and reports the outcome through onResult. Only one
 * frame is in flight at a time: isProcessing is set before detection and cleared on completion,
 * and frames that arrive meanwhile or while paused are closed unanalysed. setCapturing arms a
 * one-shot capture: the first frame that is both ready and live has its bitmap taken, is reported
 * as CAPTURED, and disarms capturing. resetLiveness lets callers restart the liveness check.
 */
package com.brivonor.faceattendance.data.ml

import androidx.camera.core.ExperimentalGetImage
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.Face
import com.brivonor.faceattendance.domain.model.FaceDetectionResult
import com.brivonor.faceattendance.domain.model.FaceDetectionState
import com.brivonor.faceattendance.domain.service.LivenessState
import com.brivonor.faceattendance.utils.BitmapUtils
import kotlin.math.abs

/**
 * Analyzes camera frames on-device for face position, pose and liveness.
 */
class FaceAnalyzer(
    private val onResult: (FaceDetectionResult) -> Unit
) : ImageAnalysis.Analyzer {

    /**
     * Guards against overlapping detections. It is cleared only in the complete listener, which
     * runs after either success or failure.
     */
    private var isProcessing = false
    private val livenessDetector = BasicLivenessDetector()

    private var isCapturing = false
    private var isPaused = false

    fun setCapturing(capturing: Boolean) {
        isCapturing = capturing
    }

    fun setPaused(paused: Boolean) {
        isPaused = paused
    }

    fun resetLiveness() {
        livenessDetector.reset()
    }

    @androidx.annotation.OptIn(ExperimentalGetImage::class)
    override fun analyze(imageProxy: ImageProxy) {
        // Every exit path must close imageProxy, otherwise the analysis use case delivers no
        // further frames.
        if (isProcessing || isPaused) {
            imageProxy.close()
            return
        }

        val mediaImage = imageProxy.image ?: run {
            imageProxy.close()
            return
        }
        isProcessing = true
        val startTime = System.currentTimeMillis()

        val inputImage = InputImage.fromMediaImage(mediaImage, imageProxy.imageInfo.rotationDegrees)
        // Face boxes come back in the upright frame, whose sides swap at 90 and 270 degrees.
        val quarterTurn = imageProxy.imageInfo.rotationDegrees % 180 != 0
        // For example, a 640x480 buffer at rotation 90 gives an upright frame of 480x640.
        val uprightWidth = if (quarterTurn) imageProxy.height else imageProxy.width
        val uprightHeight = if (quarterTurn) imageProxy.width else imageProxy.height

        FaceDetectorManager.detector.process(inputImage)
            .addOnSuccessListener { faces ->
                val processingTime = System.currentTimeMillis() - startTime

                val detectionState = when {
                    faces.isEmpty() -> {
                        livenessDetector.reset() // Reset if face lost
                        FaceDetectionState.NO_FACE
                    }

                    // Several faces also discard any blink or movement evidence gathered so far.
                    faces.size > 1 -> {
                        livenessDetector.reset()
                        FaceDetectionState.MULTIPLE_FACES
                    }

                    else -> {
                        val face = faces[0]
                        validateFace(face, uprightWidth, uprightHeight)
                    }
                }

                // Bounds and liveness still use the first face when several are found.
                val boundingBox = if (faces.isNotEmpty()) faces[0].boundingBox else null

                // Update Liveness
                val livenessState = if (faces.isNotEmpty()) {
                    livenessDetector.processFace(faces[0])
                } else {
                    LivenessState.UNKNOWN
                }

                // If face is ready AND liveness is detected, trigger capture
                val shouldCapture =
                    detectionState == FaceDetectionState.FACE_READY && livenessState == LivenessState.LIVE

                var finalDetectionState = detectionState
                val capturedBitmap = if (shouldCapture && isCapturing) {
                    // The bitmap is read here, inside the success listener, before the complete
                    // listener closes imageProxy.
                    val bitmap = BitmapUtils.getCapturedBitmap(imageProxy)
                    finalDetectionState = FaceDetectionState.CAPTURED
                    isCapturing = false
                    bitmap
                } else null

                onResult(
                    FaceDetectionResult(
                        state = finalDetectionState,
                        livenessState = livenessState,
                        faceBounds = boundingBox,
                        capturedImage = capturedBitmap,
                        imageWidth = uprightWidth,
                        imageHeight = uprightHeight,
                        detectionLatencyMs = processingTime
                    )
                )
            }
            .addOnFailureListener {
                // On detector failure only the state is set, so the other fields take
                // FaceDetectionResult's defaults, and the liveness detector is left untouched.
                onResult(
                    FaceDetectionResult(
                        state = FaceDetectionState.NO_FACE
                    )
                )
            }
            .addOnCompleteListener {
                // Runs after either listener, releasing the guard and returning this frame's
                // buffer so the next frame can be analysed.
                isProcessing = false
                imageProxy.close()
            }
    }

    /**
     * Checks run in the order size, centering, pose, and the first failure decides the state.
     * Width and height are those of the upright frame.
     */
    private fun validateFace(
        face: Face,
        imageWidth: Int,
        imageHeight: Int
    ): FaceDetectionState {
        // Check face size relative to the frame width
        val bounds = face.boundingBox
        // For example, a 200 px box in a 480 px frame gives 0.42, which passes, while a 120 px box
        // gives 0.25, which is too far.
        val faceWidthRatio = bounds.width().toFloat() / imageWidth

        if (faceWidthRatio < 0.3) {
            return FaceDetectionState.FACE_TOO_FAR
        }

        // Check if face is centered
        val centerX = bounds.centerX()
        val centerY = bounds.centerY()
        // The face centre must lie within 20% of each dimension from the frame centre, for example
        // within 96 px horizontally in a 480 px wide frame.
        val isCentered = abs(centerX - imageWidth / 2) <= imageWidth * 0.2 &&
                abs(centerY - imageHeight / 2) <= imageHeight * 0.2

        if (!isCentered) {
            return FaceDetectionState.FACE_NOT_ALIGNED
        }

        // Check head pose (straight ahead)
        val headEulerAngleY = face.headEulerAngleY
        val headEulerAngleZ = face.headEulerAngleZ

        // Yaw or roll beyond 20 degrees in either direction also reports FACE_NOT_ALIGNED, the
        // same state as an off-centre face.
        if (abs(headEulerAngleY) > 20f || abs(headEulerAngleZ) > 20f) {
            return FaceDetectionState.FACE_NOT_ALIGNED
        }

        return FaceDetectionState.FACE_READY
    }
}
