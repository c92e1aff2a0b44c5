/*
 * Draws the enrollment form: a camera strip that collects face samples, a sample counter with a
 * progress bar, the ID and name fields, a person-type choice, and the Register, Retake, Add more
 * and Done buttons. The screen keeps the display on while composed. It arms a capture only while
 * the ViewModel is scanning and not busy with an embedding. All state lives in
 * EnrollmentViewModel: the fields write straight into its properties, and the buttons call its
 * methods.
 */
package com.brivonor.faceattendance.ui.enrollment

import android.app.Activity
import android.view.WindowManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.brivonor.faceattendance.data.ml.FaceAnalyzer
import com.brivonor.faceattendance.domain.model.AttendanceMode
import com.brivonor.faceattendance.ui.components.AnalyzedCamera

@Composable
fun EnrollmentScreen(
    viewModel: EnrollmentViewModel,
    analyzer: FaceAnalyzer,
    cameraId: String,
    onDone: () -> Unit
) {
    // Null when the context is not an Activity, and then no window flag is touched.
    val window = (LocalContext.current as? Activity)?.window
    // Re-runs if the window changes. The flag is added here, and ClearFlagOnDispose's return value
    // is this effect's dispose result.
    DisposableEffect(window) {
        window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        ClearFlagOnDispose(window)
    }
    // One capture is armed whenever a sample is wanted and none is being turned into an embedding.
    val ready = viewModel.step == EnrollmentStep.SCANNING && !viewModel.isProcessingEmbedding
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        AnalyzedCamera(
            analyzer, cameraId, ready, viewModel.faceDetectionResult,
            Modifier.fillMaxWidth().height(320.dp)
        )
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(viewModel.instructionText, style = MaterialTheme.typography.titleMedium)
            Text("Samples: ${viewModel.capturedCount} / ${viewModel.targetSamples}")
            LinearProgressIndicator(
                progress = { viewModel.capturedCount.toFloat() / viewModel.targetSamples },
                modifier = Modifier.fillMaxWidth()
            )
            OutlinedTextField(
                value = viewModel.empId, onValueChange = { viewModel.empId = it },
                label = { Text("ID") }, singleLine = true,
                modifier = Modifier.fillMaxWidth().testTag("empId")
            )
            OutlinedTextField(
                value = viewModel.empName, onValueChange = { viewModel.empName = it },
                label = { Text("Name") }, singleLine = true,
                modifier = Modifier.fillMaxWidth().testTag("empName")
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The person type is picked from the AttendanceMode entries, and the chip equal to
                // personType shows as selected.
                AttendanceMode.entries.forEach { type ->
                    FilterChip(
                        selected = viewModel.personType == type,
                        onClick = { viewModel.personType = type },
                        label = { Text(type.name) }
                    )
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Register is enabled after a capture and also in ERROR, so a failed save can be
                // retried without scanning again.
                Button(
                    onClick = viewModel::saveEmployee,
                    enabled = viewModel.step == EnrollmentStep.FACE_CAPTURED || viewModel.step == EnrollmentStep.ERROR
                ) {
                    Text("Register")
                }
                // Retake is always enabled, whatever the step.
                OutlinedButton(onClick = viewModel::retakeFace) { Text("Retake") }
                // Add more is enabled only while a capture is done and waiting, so a new sample is
                // never requested while one is still being taken.
                OutlinedButton(
                    onClick = viewModel::addMoreSample,
                    enabled = viewModel.step == EnrollmentStep.FACE_CAPTURED
                ) { Text("Add more") }
            }
            viewModel.statusMessage?.let {
                // The message uses the error color only while the step is ERROR. Otherwise the
                // theme's default color applies.
                Text(it, color = if (viewModel.step == EnrollmentStep.ERROR) MaterialTheme.colorScheme.error else Color.Unspecified)
            }
            // Done leaves the screen whether or not anything was saved. In MainActivity it
            // switches back to attendance.
            Button(onClick = onDone, modifier = Modifier.fillMaxWidth()) { Text("Done") }
        }
    }
}
