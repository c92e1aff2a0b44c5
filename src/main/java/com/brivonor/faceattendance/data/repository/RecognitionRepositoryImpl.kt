package com.brivonor.faceattendance.data.repository

import com.brivonor.faceattendance.data.api.ApiService
import com.brivonor.faceattendance.data.model.RecognitionRequest
import com.brivonor.faceattendance.data.model.RecognitionResponse
import com.brivonor.faceattendance.domain.model.AttendanceMode
import com.brivonor.faceattendance.domain.model.FaceEmbedding
import com.brivonor.faceattendance.domain.repository.RecognitionRepository
import com.brivonor.faceattendance.domain.service.DeviceInfoService

/**
 * Implementation of RecognitionRepository.
 *
 * This repository ONLY sends embeddings - never raw images.
 */
class RecognitionRepositoryImpl(
    private val apiService: ApiService,
    private val deviceInfoService: DeviceInfoService
) : RecognitionRepository {

    /**
     * Identify a student/staff by their face embedding.
     * Sends only the embedding vector, never the raw image.
     */
    override suspend fun identifyFace(
        schoolId: String,
        mode: AttendanceMode,
        embedding: FaceEmbedding
    ): Result<RecognitionResponse> {
        // Any exception from the device id lookup, building the request or the call comes back as
        // a failure instead of being thrown.
        return try {
            val request = RecognitionRequest(
                schoolId = schoolId,
                mode = mode,
                deviceId = deviceInfoService.getDeviceId(),
                embedding = embedding.embedding.toList(),
                modelVersion = embedding.modelVersion,
                timestamp = System.currentTimeMillis()
            )

            val response = apiService.identifyFace(request)
            // A successful status with no body still counts as a failure, so the non-null
            // assertion below cannot fail.
            if (response.isSuccessful && response.body() != null) {
                Result.success(response.body()!!)
            } else {
                // The status message can be empty, so a fixed text keeps the failure readable.
                Result.failure(Exception(response.message().ifEmpty { "Identification failed" }))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
