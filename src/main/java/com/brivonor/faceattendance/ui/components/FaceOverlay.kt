package com.brivonor.faceattendance.ui.components

import android.graphics.Rect
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

/**
 * Overlay that draws a rectangle around the detected face.
 *
 * @param faceBounds The bounding rect of the detected face (in image coordinates)
 * @param imageWidth Width of the analyzed camera image
 * @param imageHeight Height of the analyzed camera image
 * @param color Color of the rectangle
 */
@Composable
fun FaceOverlay(
    faceBounds: Rect?,
    imageWidth: Int,
    imageHeight: Int,
    color: Color = Color.Green
) {
    // Nothing is drawn without a face or with a non-positive image size. This also keeps the
    // divisions below from dividing by zero.
    if (faceBounds == null || imageWidth <= 0 || imageHeight <= 0) return

    // The draw lambda is rebuilt only when the face, image size or color changes.
    val drawFaceRect = remember(faceBounds, imageWidth, imageHeight, color) {
        { drawScope: DrawScope ->
            val scaleX = drawScope.size.width / imageWidth
            // Each axis is scaled on its own, so a 640x480 image on a 1280x720 canvas gives scaleX
            // 2 and scaleY 1.5.
            val scaleY = drawScope.size.height / imageHeight

            val left = faceBounds.left * scaleX
            val top = faceBounds.top * scaleY
            val right = faceBounds.right * scaleX
            val bottom = faceBounds.bottom * scaleY

            drawScope.drawRect(
                color = color,
                topLeft = Offset(left, top),
                size = Size(right - left, bottom - top),
                style = Stroke(width = with(drawScope) { 2.dp.toPx() })
            )
        }
    }

    Canvas(modifier = Modifier.fillMaxSize(), onDraw = drawFaceRect)
}
