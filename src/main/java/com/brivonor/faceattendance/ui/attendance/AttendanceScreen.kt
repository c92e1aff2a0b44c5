/*
 * Draws the attendance kiosk screen: a full-screen camera with the face box, the clock, date and
 * mode at the top left, a faint settings button, and a status panel at the bottom whose color
 * follows the terminal state. Everything shown is read from AttendanceViewModel properties. The
 * screen itself only arms the camera and calls refreshDateTime every second.
 */
package com.brivonor.faceattendance.ui.attendance

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.brivonor.faceattendance.data.ml.FaceAnalyzer
import com.brivonor.faceattendance.domain.model.TerminalState
import com.brivonor.faceattendance.ui.components.AnalyzedCamera
import kotlinx.coroutines.delay

@Composable
fun AttendanceScreen(
    viewModel: AttendanceViewModel,
    analyzer: FaceAnalyzer,
    cameraId: String,
    onOpenSettings: () -> Unit
) {
    // One capture is armed whenever the screen is scanning and not cooling down; otherwise the
    // analyzer drops frames.
    val ready = viewModel.terminalState == TerminalState.SCANNING && !viewModel.isCooldownActive
    // Keyed on Unit, so the loop starts once. It ends only when the screen leaves composition and
    // its coroutine is cancelled.
    LaunchedEffect(Unit) {
        while (true) {
            viewModel.refreshDateTime()
            delay(1000)
        }
    }
    // RECOGNIZED and ALREADY_MARKED each get their own color, NOT_RECOGNIZED and ERROR share one,
    // and every other state falls back to the last.
    val stateColor = when (viewModel.terminalState) {
        TerminalState.RECOGNIZED -> Color(0xFF1B5E20)
        TerminalState.ALREADY_MARKED -> Color(0xFF0D47A1)
        TerminalState.NOT_RECOGNIZED, TerminalState.ERROR -> Color(0xFFB71C1C)
        else -> Color(0xFF212121)
    }
    Box(Modifier.fillMaxSize()) {
        // Gets the arming flag and the latest detection result, so a new result re-arms a capture
        // while the screen stays ready.
        AnalyzedCamera(analyzer, cameraId, ready, viewModel.faceDetectionResult, Modifier.fillMaxSize())
        Row(
            Modifier.fillMaxWidth().padding(12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            Column {
                Text(viewModel.currentTime, color = Color.White, style = MaterialTheme.typography.headlineMedium)
                Text(viewModel.currentDate, color = Color.White)
                Text("Mode: ${viewModel.currentMode.name}", color = Color.White)
            }
            // The gear only calls back. In MainActivity that sets the SETTINGS screen.
            IconButton(onClick = onOpenSettings, content = AttendanceScreenIcons.settingsIcon)
        }
        Column(
            Modifier.align(Alignment.BottomCenter).fillMaxWidth().background(stateColor).padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(viewModel.instructionText, color = Color.White, style = MaterialTheme.typography.titleLarge)
            Text(viewModel.terminalState.name, color = Color.White)
            // The name and status lines appear only while the ViewModel holds a non-null value.
            viewModel.recognizedPersonName?.let { Text(it, color = Color.White, style = MaterialTheme.typography.headlineSmall) }
            viewModel.attendanceStatusMessage?.let { Text(it, color = Color.White) }
        }
    }
}
