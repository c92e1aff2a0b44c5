/*
 * Holds one face detector for the whole process, tuned for speed with landmarks off and tracking
 * on. Classification is enabled, which supplies the eye-open probabilities used for blink checks,
 * and faces narrower than 15% of the image width are ignored.
 */
package com.brivonor.faceattendance.data.ml

import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetector
import com.google.mlkit.vision.face.FaceDetectorOptions

/**
 * Singleton face detector instance
 */
object FaceDetectorManager {
    private val options = FaceDetectorOptions.Builder()
        .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST)
        .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_NONE)
        .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_ALL)
        .setMinFaceSize(0.15f) // ~60px on 400px frame
        .enableTracking()
        .build()

    val detector: FaceDetector = FaceDetection.getClient(options)
}
