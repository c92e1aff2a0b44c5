/*
 * Returns a liveness state for each camera frame, with reset to start over.
 */
package com.brivonor.faceattendance.domain.service

import androidx.camera.core.ImageProxy

interface LivenessDetector {
    fun processFrame(imageProxy: ImageProxy): LivenessState
    fun reset()
}
