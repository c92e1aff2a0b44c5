/*
 * Removes the keep-screen-on window flag when a Compose disposable effect ends; a null window
 * makes disposal do nothing.
 */
package com.brivonor.faceattendance.ui.enrollment

import android.view.Window
import android.view.WindowManager

import androidx.compose.runtime.DisposableEffectResult

internal class ClearFlagOnDispose(private val window: Window?) : DisposableEffectResult {
    override fun dispose() {
        window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
