package com.brivonor.faceattendance.utils

import android.Manifest
import android.location.Location
import android.location.LocationManager
import com.brivonor.faceattendance.TestSupport
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The QR code and panel URL, and the device location. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DeviceHelpersTest {
    private val app = TestSupport.app

    @Test fun theQrCodeDecodesToThePanelUrl() {
        val url = LanAddress.panelUrl(8080)!!
        assertEquals("http://${LanAddress.getIpv4Address()}:8080", url)
        val code = QrCodeUtils.generate(url)!!
        assertEquals(code.width, code.height)
        // getPixels yields ARGB ints, which RGBLuminanceSource takes directly.
        val pixels = IntArray(code.width * code.height).also { code.getPixels(it, 0, code.width, 0, 0, code.width, code.height) }
        // Exactly two colours, so the binarizer reads every module without ambiguity.
        assertEquals(setOf(0xFF000000.toInt(), 0xFFFFFFFF.toInt()), pixels.toSet())
        val bitmap = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(code.width, code.height, pixels)))
        assertEquals(url, QRCodeReader().decode(bitmap).text)
        // Text that is only whitespace produces no code.
        assertNull(QrCodeUtils.generate("  "))
    }

    /**
     * Longitude is fixed, so the latitude alone shows which fix was chosen.
     */
    private fun fix(provider: String, accuracy: Float, lat: Double, mock: Boolean) = Location(provider).apply {
        latitude = lat; longitude = 77.6; this.accuracy = accuracy; isMock = mock
    }

    @Test fun theMostAccurateLastFixWithItsMockFlagOrZeroWithoutPermission() {
        val manager = app.getSystemService(LocationManager::class.java)!!
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        shadowOf(manager).simulateLocation(fix(LocationManager.GPS_PROVIDER, 30f, 12.1, mock = false))
        shadowOf(manager).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 5f, 12.9, mock = true))
        // Fixes exist, but without permission the helper reports zeros and no mock.
        assertEquals(LocationCoordinates(0.0, 0.0, false), LocationHelper(app).getCurrentLocation())

        // Coarse permission is enough: the network fix with a 5 m radius beats the GPS fix with 30
        // m, and its mock flag is passed through.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        assertEquals(LocationCoordinates(12.9, 77.6, true), LocationHelper(app).getCurrentLocation())
    }
}
