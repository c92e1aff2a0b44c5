package com.brivonor.faceattendance.utils

import android.graphics.BitmapFactory
import android.graphics.Color
import android.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import standin.camera.CameraFrames
import kotlin.math.abs

/** The frame-to-bitmap and bitmap-to-upload conversions that capture and enrollment rest on. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BitmapUtilsTest {
    // A 64x32 frame: red left half, blue right half, a green 8x8 block in the top-left corner.
    private val picture = IntArray(64 * 32) { i ->
        val x = i % 64; val y = i / 64
        when { x < 8 && y < 8 -> Color.rgb(40, 200, 60); x < 32 -> Color.rgb(220, 30, 30); else -> Color.rgb(30, 40, 220) }
    }

    private fun assertNear(expected: Int, actual: Int) = listOf(Color::red, Color::green, Color::blue).forEach {
        assertTrue("expected ${Integer.toHexString(expected)} got ${Integer.toHexString(actual)}", abs(it(expected) - it(actual)) <= 12)
    }

    @Test fun theCapturedBitmapKeepsTheFramesColoursAndStandsUpright() {
        val flat = BitmapUtils.getCapturedBitmap(CameraFrames.frame(picture, 64, 32, 0))!!
        assertEquals(64, flat.width)
        assertNear(Color.rgb(220, 30, 30), flat.getPixel(20, 20))
        assertNear(Color.rgb(30, 40, 220), flat.getPixel(50, 20))
        assertNear(Color.rgb(40, 200, 60), flat.getPixel(3, 3))

        // Rotated by 90 degrees clockwise: the frame's top-left corner goes to the top right.
        val upright = BitmapUtils.getCapturedBitmap(CameraFrames.frame(picture, 64, 32, 90))!!
        assertEquals(32, upright.width)
        assertEquals(64, upright.height)
        assertNear(Color.rgb(40, 200, 60), upright.getPixel(28, 3))
        assertNear(Color.rgb(220, 30, 30), upright.getPixel(10, 20))
        assertNear(Color.rgb(30, 40, 220), upright.getPixel(10, 50))
    }

    @Test fun theUploadIsAJpegNoLargerThanAsked() {
        val bitmap = CameraFrames.bitmap(picture, 64, 32)
        val small = Base64.decode(BitmapUtils.bitmapToBase64(bitmap, 16, 75), Base64.DEFAULT)
        val decoded = BitmapFactory.decodeByteArray(small, 0, small.size)
        assertEquals(0xFF.toByte(), small[0]); assertEquals(0xD8.toByte(), small[1])
        assertEquals(16, decoded.width)
        assertEquals(8, decoded.height)
        // A picture already within the size keeps its size.
        val same = Base64.decode(BitmapUtils.bitmapToBase64(bitmap, 240, 75), Base64.DEFAULT)
        assertEquals(64, BitmapFactory.decodeByteArray(same, 0, same.size).width)
    }
}
