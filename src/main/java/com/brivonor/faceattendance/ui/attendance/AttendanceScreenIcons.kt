/*
 * Holds one reusable composable slot that draws the filled settings icon as faint white, at 30%
 * opacity.
 */
package com.brivonor.faceattendance.ui.attendance

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Settings icon
internal object AttendanceScreenIcons {
  /**
   * Stored as a lambda property, so it can be passed directly wherever a composable slot is
   * expected.
   */
  val settingsIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Filled.Settings,
      contentDescription = "Settings",
      tint = Color.White.copy(alpha = 0.3f),
    )
  }
}
