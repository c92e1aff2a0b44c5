/*
 * The camera screens' camera: CameraX Preview into a PreviewView and an ImageAnalysis that hands
 * every frame to the screen's analyzer, bound to the screen's lifecycle on the camera whose id the
 * settings name (any camera when none matches), with the face box drawn over it. Without a camera
 * (Robolectric) binding fails quietly and the screen still shows.
 */
package com.brivonor.faceattendance.ui.components

import android.util.Log
import androidx.annotation.OptIn
import androidx.camera.camera2.interop.Camera2CameraInfo
import androidx.camera.camera2.interop.ExperimentalCamera2Interop
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.brivonor.faceattendance.data.ml.FaceAnalyzer
import com.brivonor.faceattendance.domain.model.FaceDetectionResult
import java.util.concurrent.Executors

/**
 * The preview with the face box of [result] over it. The analyzer is armed for one capture
 * whenever the screen is [ready] for one, and drops frames otherwise. A new result re-arms it too:
 * a capture whose embedding is done before the next recomposition leaves [ready] unchanged.
 */
@Composable
fun AnalyzedCamera(
    analyzer: FaceAnalyzer,
    cameraId: String,
    ready: Boolean,
    result: FaceDetectionResult,
    modifier: Modifier = Modifier
) {
    LaunchedEffect(ready, result) {
        analyzer.setPaused(!ready)
        if (ready) analyzer.setCapturing(true)
    }
    Box(modifier.background(Color.Black)) {
        CameraPreview(analyzer, cameraId, Modifier.fillMaxSize())
        FaceOverlay(result.faceBounds, result.imageWidth, result.imageHeight)
    }
}

@Composable
private fun CameraPreview(analyzer: ImageAnalysis.Analyzer, cameraId: String, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val previewView = remember { PreviewView(context) }
    AndroidView(factory = { previewView }, modifier = modifier)

    DisposableEffect(cameraId, analyzer) {
        val executor = Executors.newSingleThreadExecutor()
        var provider: ProcessCameraProvider? = null
        try {
            val future = ProcessCameraProvider.getInstance(context)
            future.addListener({
                try {
                    provider = future.get().also { cameraProvider ->
                        val preview = Preview.Builder().build().also { it.surfaceProvider = previewView.surfaceProvider }
                        val analysis = ImageAnalysis.Builder()
                            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                            .build()
                            .also { it.setAnalyzer(executor, analyzer) }
                        cameraProvider.unbindAll()
                        cameraProvider.bindToLifecycle(lifecycleOwner, selectorFor(cameraId), preview, analysis)
                    }
                } catch (e: Exception) {
                    Log.w("CameraPreview", "Camera not bound: ${e.message}")
                }
            }, ContextCompat.getMainExecutor(context))
        } catch (e: Exception) {
            Log.w("CameraPreview", "Camera not available: ${e.message}")
        }
        onDispose {
            runCatching { provider?.unbindAll() }
            executor.shutdown()
        }
    }
}

@OptIn(ExperimentalCamera2Interop::class)
private fun selectorFor(cameraId: String): CameraSelector =
    CameraSelector.Builder()
        .addCameraFilter { cameras ->
            cameras.filter { Camera2CameraInfo.from(it).cameraId == cameraId }.ifEmpty { cameras }
        }
        .build()
