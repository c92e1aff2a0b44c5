/*
 * Draws the device settings: name, attendance mode, the selected camera and device ID (read-only),
 * the admin PIN, the network state and a logout button. Unlike the login form, edits go through
 * SettingsViewModel's change handlers rather than direct property writes. Back is handed to the
 * caller, which in MainActivity returns to attendance.
 */
package com.brivonor.faceattendance.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.unit.dp
import com.brivonor.faceattendance.domain.model.AttendanceMode

@Composable
fun SettingsScreen(viewModel: SettingsViewModel, onBack: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton(onClick = onBack) { Text("Back") }
            Text("Settings", style = MaterialTheme.typography.headlineSmall)
        }
        // Each keystroke goes to onDeviceNameChange, and the field shows whatever deviceName the
        // ViewModel then holds.
        OutlinedTextField(
            value = viewModel.deviceName, onValueChange = viewModel::onDeviceNameChange,
            label = { Text("Device name") }, singleLine = true,
            modifier = Modifier.fillMaxWidth().testTag("deviceName")
        )
        Text("Attendance mode")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // One chip per AttendanceMode entry. Tapping one goes through onAttendanceModeChange,
            // and the chip equal to attendanceMode shows as selected.
            AttendanceMode.entries.forEach { mode ->
                FilterChip(
                    selected = viewModel.attendanceMode == mode,
                    onClick = { viewModel.onAttendanceModeChange(mode) },
                    label = { Text(mode.name) }
                )
            }
        }
        // Camera and device ID are shown only. This screen has no control to change either.
        Text("Camera: ${viewModel.selectedCameraId}")
        Text("Device ID: ${viewModel.deviceId}")
        // The NumberPassword keyboard offers digits and masks the entry as it is typed.
        OutlinedTextField(
            value = viewModel.adminPin, onValueChange = viewModel::onAdminPinChange,
            label = { Text("Admin PIN") }, singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            modifier = Modifier.fillMaxWidth().testTag("adminPin")
        )
        Text("Network: ${viewModel.networkStatus.name}")
        // After logout the session is no longer authenticated, so MainActivity shows the login
        // screen and resets its screen to attendance.
        Button(onClick = viewModel::onLogoutClick, modifier = Modifier.fillMaxWidth()) { Text("Logout") }
    }
}
