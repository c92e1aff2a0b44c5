/*
 * Renders text as a square black-and-white QR code bitmap, returning null for blank content or any
 * encoding failure.
 */
package com.brivonor.faceattendance.utils

import android.graphics.Bitmap

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

object QrCodeUtils {

    fun generate(content: String, size: Int = 320): Bitmap? {
        if (content.isBlank()) return null
        return try {
            // A one-module quiet zone leaves more of the fixed size for the code itself than a
            // wider margin would.
            val hints = mapOf(EncodeHintType.MARGIN to 1)
            val matrix = QRCodeWriter().encode(
                content,
                BarcodeFormat.QR_CODE,
                size,
                size,
                hints
            )
            // RGB_565 is enough because only opaque black and white are drawn; every pixel is set
            // one by one, so size 320 means 102,400 setPixel calls.
            val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.RGB_565)
            for (x in 0 until size) {
                for (y in 0 until size) {
                    bitmap.setPixel(x, y, if (matrix[x, y]) 0xFF000000.toInt() else 0xFFFFFFFF.toInt())
                }
            }
            bitmap
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
}
