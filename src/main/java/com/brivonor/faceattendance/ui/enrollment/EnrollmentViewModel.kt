/*
 * Runs face enrollment: camera detection results feed onFaceDetectionResult, which updates the
 * on-screen instruction and, once a frame reaches CAPTURED, turns the image into an embedding on
 * viewModelScope. Each valid embedding and its bitmap are appended together until currentSample
 * reaches targetSamples, which moves step to FACE_CAPTURED. The isProcessingEmbedding flag and the
 * step value act as a shared gate, so frames are ignored while an embedding is pending or scanning
 * is over. saveEmployee must run after capture: it stores the profile locally first and then tries
 * a server enroll that may silently fail. retakeFace and addMoreSample reset or extend the capture
 * round.
 */
package com.brivonor.faceattendance.ui.enrollment

import android.graphics.Bitmap
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brivonor.faceattendance.data.local.LocalProfileStore
import com.brivonor.faceattendance.data.local.LocalProfileStoreImpl
import com.brivonor.faceattendance.domain.model.AttendanceMode
import com.brivonor.faceattendance.domain.model.EmployeeProfile
import com.brivonor.faceattendance.domain.model.FaceDetectionResult
import com.brivonor.faceattendance.domain.model.FaceDetectionState
import com.brivonor.faceattendance.domain.model.FaceEmbedding
import com.brivonor.faceattendance.domain.repository.AuthRepository
import com.brivonor.faceattendance.domain.repository.RecognitionRepository
import com.brivonor.faceattendance.domain.repository.SettingsRepository
import com.brivonor.faceattendance.domain.service.FaceEmbeddingService
import com.brivonor.faceattendance.domain.service.LivenessState
import com.brivonor.faceattendance.utils.BitmapUtils
import com.brivonor.faceattendance.utils.VoiceMessageHelper
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Simple Enrollment ViewModel.
 * Capture 3 face photos → enter ID + Name → Register → Success.
 */
class EnrollmentViewModel(
    private val faceEmbeddingService: FaceEmbeddingService,
    private val localProfileStore: LocalProfileStore,
    private val recognitionRepository: RecognitionRepository,
    private val authRepository: AuthRepository,
    private val voiceHelper: VoiceMessageHelper? = null,
    private val settingsRepository: SettingsRepository? = null
) : ViewModel() {

    companion object {
        const val DEFAULT_SAMPLE_COUNT = 3
        /**
         * Five prompts chosen by currentSample through sampleGuidance; samples past the fifth
         * reuse the last prompt.
         */
        val SAMPLE_GUIDANCE = listOf(
            "Sample 1: Look straight at the camera",
            "Sample 2: Turn your head slightly left",
            "Sample 3: Turn your head slightly right",
            "Sample 4: Tilt your head slightly up",
            "Sample 5: Tilt your head slightly down"
        )
    }

    /**
     * Moves from SCANNING to FACE_CAPTURED to SAVING, ending in SUCCESS or ERROR; retakeFace and
     * addMoreSample return it to SCANNING.
     */
    var step by mutableStateOf(EnrollmentStep.SCANNING)

    var empId by mutableStateOf("")
    var empName by mutableStateOf("")
    var personType by mutableStateOf(AttendanceMode.STUDENT)
    var instructionText by mutableStateOf("Position face in the frame")
    var statusMessage by mutableStateOf<String?>(null)
    var faceDetectionResult by mutableStateOf(FaceDetectionResult())
    var isProcessingEmbedding by mutableStateOf(false)
    /** Number of photos to capture (default 3). User can Add More to get 1 more. */
    var targetSamples by mutableStateOf(DEFAULT_SAMPLE_COUNT)
    /** Current sample index (0-based). Used for guidance and progress. */
    var currentSample by mutableStateOf(0)
    /** Number of samples already captured. */
    var capturedCount by mutableStateOf(0)

    /**
     * The two lists grow and clear together, so index i of capturedBitmaps is the photo that
     * produced embedding i.
     */
    private val capturedEmbeddings = mutableListOf<FaceEmbedding>()
    private val capturedBitmaps = mutableListOf<Bitmap>()

    fun onFaceDetectionResult(result: FaceDetectionResult) {
        // Drops frames outside scanning or while an embedding is being generated, so only one
        // capture is processed at a time.
        if (step != EnrollmentStep.SCANNING || isProcessingEmbedding) return
        faceDetectionResult = result
        instructionText = when (result.state) {
            FaceDetectionState.NO_FACE -> "Look at the camera"
            FaceDetectionState.MULTIPLE_FACES -> "Only one person at a time"
            FaceDetectionState.FACE_TOO_FAR -> "Move closer"
            FaceDetectionState.FACE_NOT_ALIGNED -> "Center your face"
            FaceDetectionState.FACE_READY -> {
                if (result.livenessState == LivenessState.LIVE) sampleGuidance()
                else "Please blink or move slightly"
            }
            FaceDetectionState.CAPTURING -> "Capturing..."
            FaceDetectionState.CAPTURED -> "Processing..."
        }
        // An embedding is requested only for a CAPTURED result that carries an image; other states
        // only change the instruction.
        if (result.state == FaceDetectionState.CAPTURED && result.capturedImage != null) {
            generateEmbedding(result.capturedImage)
        }
    }

    private fun sampleGuidance(): String {
        // The clamp keeps the index in range: after two Add More taps, currentSample 5 gives index
        // 4, the fifth prompt.
        val idx = currentSample.coerceIn(0, SAMPLE_GUIDANCE.lastIndex)
        return SAMPLE_GUIDANCE.getOrElse(idx) { "Sample ${idx + 1}: Look at the camera" }
    }

    private fun generateEmbedding(bitmap: Bitmap) {
        // Set before the coroutine starts, so frames that arrive during generation are rejected at
        // the gate in onFaceDetectionResult.
        isProcessingEmbedding = true
        viewModelScope.launch {
            faceEmbeddingService.generateEmbedding(bitmap)
                .onSuccess { embedding ->
                    if (!LocalProfileStoreImpl.isValidEmbedding(embedding.embedding)) {
                        instructionText = "Could not read face. Try again."
                        isProcessingEmbedding = false
                        return@launch
                    }
                    capturedEmbeddings.add(embedding)
                    capturedBitmaps.add(bitmap)
                    currentSample++
                    capturedCount = capturedEmbeddings.size
                    // With the default target of 3, the third valid embedding makes currentSample
                    // 3 and ends scanning.
                    if (currentSample >= targetSamples) {
                        step = EnrollmentStep.FACE_CAPTURED
                        instructionText = "All $targetSamples samples captured. Enter details and tap Register."
                    } else {
                        step = EnrollmentStep.SCANNING
                        instructionText = sampleGuidance()
                    }
                }
                .onFailure {
                    // A failed generation leaves the lists and counters unchanged, so the same
                    // sample is attempted again.
                    instructionText = "Face read failed. Please try again."
                }
            isProcessingEmbedding = false
        }
    }

    fun retakeFace() {
        capturedEmbeddings.clear()
        // runCatching discards any exception from recycle so that every bitmap is still visited
        // before the list is cleared.
        capturedBitmaps.forEach { runCatching { it.recycle() } }
        capturedBitmaps.clear()
        currentSample = 0
        capturedCount = 0
        faceDetectionResult = FaceDetectionResult()
        step = EnrollmentStep.SCANNING
        instructionText = sampleGuidance()
        statusMessage = null
    }

    fun addMoreSample() {
        // Starting from 3 captured samples, the target becomes 4 and currentSample 3, so the
        // prompt reads "Sample 4". The next valid capture meets the target and returns to
        // FACE_CAPTURED.
        targetSamples++
        currentSample = capturedEmbeddings.size
        step = EnrollmentStep.SCANNING
        instructionText = "Sample ${currentSample + 1}: Capture another variant (e.g. with glasses)"
        statusMessage = null
    }

    fun saveEmployee() {
        // The first captured embedding is the primary one. The rest are saved only as additional
        // embeddings.
        val embedding = capturedEmbeddings.firstOrNull()
        if (embedding == null) {
            statusMessage = "No face captured. Please retake."
            return
        }
        if (!LocalProfileStoreImpl.isValidEmbedding(embedding.embedding)) {
            statusMessage = "Invalid face embedding. Please retake."
            return
        }
        val id = empId.trim()
        val name = empName.trim()
        // The checks run on trimmed input, so an ID or name made only of spaces is rejected before
        // anything is saved.
        if (id.isEmpty()) { statusMessage = "Please enter Employee ID"; return }
        if (name.isEmpty()) { statusMessage = "Please enter Employee Name"; return }

        viewModelScope.launch {
            step = EnrollmentStep.SAVING
            statusMessage = "Saving..."
            val bitmap = capturedBitmaps.firstOrNull()
            val localPhotoPath = bitmap?.let { localProfileStore.saveEmployeePhoto(id, it) }
            // With 3 samples, two secondary embeddings are stored as extraEmbeddings. With a
            // single sample the list is empty and becomes null.
            val secondaryEmbeddings = capturedEmbeddings.drop(1).map { it.embedding.toList() }

            val profile = EmployeeProfile(
                empId = id,
                name = name,
                embedding = embedding.embedding.toList(),
                imagePath = localPhotoPath,
                modelVersion = embedding.modelVersion,
                personType = if (personType == AttendanceMode.STUDENT) "student" else "staff",
                extraEmbeddings = if (secondaryEmbeddings.isEmpty()) null else secondaryEmbeddings
            )
            // The local save is the only required step. If it fails, the flow ends in ERROR and no
            // server sync is attempted.
            val localOk = localProfileStore.saveProfile(profile)
            if (!localOk) {
                step = EnrollmentStep.ERROR
                statusMessage = "Failed to save locally. Try again."
                voiceHelper?.speak("Registration failed")
                return@launch
            }

            // Server sync is best-effort.
            try {
                // first() takes the current session and settings values once rather than
                // collecting further updates.
                val authSession = authRepository.authSession.first()
                // Falls back to an empty school code when there is no settings repository or no
                // settings value.
                val schoolCode = settingsRepository?.getDeviceSettings()?.first()?.schoolCode.orEmpty()
                val faceImageBase64 = bitmap?.let { BitmapUtils.bitmapToBase64(it, 240, 75) }
                // The server enroll is skipped without any message when the session is
                // unauthenticated or has no school ID. Only the primary embedding and the first
                // photo are sent.
                if (authSession.isAuthenticated && authSession.schoolId.isNotEmpty()) {
                    recognitionRepository.enrollFace(
                        authSession.schoolId, profile.personType, id, embedding, name,
                        schoolCode = schoolCode,
                        faceImageBase64 = faceImageBase64
                    )
                }
            } catch (_: Exception) { /* Local enrollment stays valid even if sync fails */ }

            // SUCCESS is reached after a good local save whether or not the sync ran or succeeded.
            step = EnrollmentStep.SUCCESS
            // The count covers every captured sample, primary included.
            statusMessage = "$name registered with ${capturedEmbeddings.size} sample(s)!"
            voiceHelper?.speak("$name registered successfully")
        }
    }

}
