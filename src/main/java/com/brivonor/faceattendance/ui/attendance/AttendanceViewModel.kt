/*
 * Drives a face-attendance terminal: each camera detection result updates the guidance text, and
 * once a face is captured its bitmap becomes an embedding that is sent for identification under
 * the current mode and the session's school. Outcome state, person name and messages are held as
 * Compose snapshot state. After every outcome (embedding failure, match, no match or request
 * failure), a five-second cooldown drops incoming detection results and then resets the terminal
 * to scanning. The mode tracks device settings continuously, while the date and time strings
 * change only in init and through refreshDateTime.
 */
package com.brivonor.faceattendance.ui.attendance

import android.graphics.Bitmap
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brivonor.faceattendance.domain.model.AttendanceMode
import com.brivonor.faceattendance.domain.model.FaceDetectionResult
import com.brivonor.faceattendance.domain.model.FaceDetectionState
import com.brivonor.faceattendance.domain.model.FaceEmbedding
import com.brivonor.faceattendance.domain.model.TerminalState
import com.brivonor.faceattendance.domain.repository.AuthRepository
import com.brivonor.faceattendance.domain.repository.RecognitionRepository
import com.brivonor.faceattendance.domain.repository.SettingsRepository
import com.brivonor.faceattendance.domain.service.FaceEmbeddingService
import com.brivonor.faceattendance.domain.service.LivenessState
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * ViewModel for the Attendance screen.
 * Manages face detection state, embedding generation, and server communication.
 */
class AttendanceViewModel(
    private val authRepository: AuthRepository,
    private val settingsRepository: SettingsRepository,
    private val faceEmbeddingService: FaceEmbeddingService,
    private val recognitionRepository: RecognitionRepository
) : ViewModel() {

    // Current attendance mode (determined by device setting)
    var currentMode by mutableStateOf(AttendanceMode.STUDENT)

    // Date & Time display
    var currentTime by mutableStateOf("")

    var currentDate by mutableStateOf("")

    // Terminal state (visual feedback)
    var terminalState by mutableStateOf(TerminalState.SCANNING)

    /**
     * Non-null only after a server match; resetTerminal clears it when the cooldown ends.
     */
    var recognizedPersonName by mutableStateOf<String?>(null)

    /**
     * Set on every outcome path, then cleared by resetTerminal.
     */
    var attendanceStatusMessage by mutableStateOf<String?>(null)

    // Face detection state
    var faceDetectionResult by mutableStateOf(FaceDetectionResult())

    var instructionText by mutableStateOf("Look at the camera")

    // Cooldown after recognition (prevent double-scan)
    var isCooldownActive by mutableStateOf(false)
    /**
     * Duration in milliseconds for which detection results are ignored after an outcome, before
     * the terminal is reset.
     */
    private val COOLDOWN_DURATION = 5000L // 5 seconds

    // System health metrics
    var lastDetectionLatency by mutableStateOf(0L)

    var lastEmbeddingLatency by mutableStateOf(0L)

    init {
        // Get device settings
        viewModelScope.launch {
            // Collects for the view model's whole lifetime, so a settings change replaces the mode
            // used by the next identification request.
            settingsRepository.getDeviceSettings().collectLatest { settings ->
                currentMode = settings.attendanceMode
            }
        }

        // Initial time/date
        updateDateTime()
    }

    /**
     * Handle face detection result
     */
    fun onFaceDetectionResult(result: FaceDetectionResult) {
        // Results that arrive during the cooldown are discarded entirely, so the outcome screen
        // and its guidance stay unchanged until the reset.
        if (isCooldownActive) return

        faceDetectionResult = result
        lastDetectionLatency = result.detectionLatencyMs

        // Update instruction based on state
        updateGuidance(result)

        // If face is captured, generate embedding
        if (result.state == FaceDetectionState.CAPTURED && result.capturedImage != null) {
            // Set synchronously, before the embedding coroutine starts, so the UI leaves SCANNING
            // on the same result that captured the face.
            terminalState = TerminalState.PROCESSING
            generateEmbedding(result.capturedImage)
        }
    }

    /**
     * Update guidance text based on detection state
     */
    private fun updateGuidance(result: FaceDetectionResult) {
        // This when is an expression with no else branch, so every FaceDetectionState value needs
        // a branch here.
        instructionText = when (result.state) {
            FaceDetectionState.NO_FACE -> "Look at the camera"
            FaceDetectionState.MULTIPLE_FACES -> "Only one person at a time"
            FaceDetectionState.FACE_TOO_FAR -> "Move closer"
            FaceDetectionState.FACE_NOT_ALIGNED -> "Center your face"
            FaceDetectionState.FACE_READY -> {
                // Any liveness value other than LIVE asks the user to blink or move, even when the
                // face is otherwise ready.
                if (result.livenessState != LivenessState.LIVE) {
                    "Please blink or move slightly"
                } else {
                    "Hold still"
                }
            }
            FaceDetectionState.CAPTURING -> "Capturing..."
            FaceDetectionState.CAPTURED -> "Captured!"
        }
    }

    /**
     * Generate embedding from captured face bitmap
     */
    private fun generateEmbedding(bitmap: Bitmap) {
        viewModelScope.launch {
            // The measured time covers only embedding generation, not the later server call.
            val startTime = System.currentTimeMillis()

            val embeddingResult = faceEmbeddingService.generateEmbedding(bitmap)

            lastEmbeddingLatency = System.currentTimeMillis() - startTime

            // On failure the server is never contacted. The exception message, or a fallback, is
            // shown, and the cooldown still runs so the terminal returns to scanning.
            if (embeddingResult.isFailure) {
                // Embedding failed
                terminalState = TerminalState.ERROR
                attendanceStatusMessage = embeddingResult.exceptionOrNull()?.message ?: "Embedding failed"
                startCooldown()
                return@launch
            }

            // This cannot throw, because the failure case has already returned.
            val embedding = embeddingResult.getOrThrow()

            // Identify face by sending embedding to the server
            identifyFace(embedding)
        }
    }

    /**
     * Identify face by sending embedding to server
     */
    private suspend fun identifyFace(embedding: FaceEmbedding) {
        // Get current school ID from auth session
        val session = authRepository.authSession.first()
        // first() suspends until the session flow emits, and only that single snapshot's school ID
        // is used.
        val schoolId = session.schoolId

        // Send to server for identification
        val result = recognitionRepository.identifyFace(
            schoolId,
            currentMode,
            embedding
        )

        if (result.isSuccess) {
            val response = result.getOrThrow()
            if (response.matched) {
                recognizedPersonName = response.personName
                // Comparing with true makes a null flag count as a fresh mark, giving RECOGNIZED
                // rather than ALREADY_MARKED.
                terminalState = if (response.attendanceAlreadyMarked == true) {
                    TerminalState.ALREADY_MARKED
                } else {
                    TerminalState.RECOGNIZED
                }
                // Unlike the no-match branch, this has no fallback, so the message may stay null
                // on a match.
                attendanceStatusMessage = response.message
            } else {
                terminalState = TerminalState.NOT_RECOGNIZED
                attendanceStatusMessage = response.message ?: "Face not recognized"
            }
        } else {
            // Every failure result maps to the same fixed connectivity text, and the exception's
            // own detail is not shown.
            terminalState = TerminalState.ERROR
            attendanceStatusMessage = "Unable to connect to server"
        }

        // Reached after both success and failure, so identification always ends in a cooldown and
        // a reset.
        startCooldown()
    }

    /**
     * Start cooldown period
     */
    private fun startCooldown() {
        viewModelScope.launch {
            isCooldownActive = true
            // For example, an outcome shown at t=0 stays on screen until t=5000 ms. The flag is
            // cleared first, then the terminal is reset.
            delay(COOLDOWN_DURATION)
            isCooldownActive = false
            resetTerminal()
        }
    }

    /**
     * Reset terminal to scanning state
     */
    private fun resetTerminal() {
        terminalState = TerminalState.SCANNING
        recognizedPersonName = null
        attendanceStatusMessage = null
        // A default result replaces the previous one, dropping the reference to the last captured
        // image.
        faceDetectionResult = FaceDetectionResult()
        instructionText = "Look at the camera"
    }

    /**
     * Update date/time display
     */
    private fun updateDateTime() {
        val now = Date()
        // Uses a 12-hour clock with an AM/PM marker, for example "02:05 PM", formatted in the
        // device's default locale.
        currentTime = SimpleDateFormat("hh:mm a", Locale.getDefault()).format(now)
        // Produces the full weekday name, a two-digit day, the full month name and a four-digit
        // year.
        currentDate = SimpleDateFormat("EEEE, dd MMMM yyyy", Locale.getDefault()).format(now)
    }

    /**
     * Refresh time/date
     */
    fun refreshDateTime() {
        // No timer exists in this class, so the displayed clock only advances when a caller
        // invokes this method.
        updateDateTime()
    }
}
