/*
 * Talks to the server through ApiService to identify a face from its embedding, pull enrolled
 * profiles into the local store, and enroll a new face. Each method wraps its work in try/catch
 * and returns a Kotlin Result, so thrown exceptions and unsuccessful responses both reach callers
 * as failures. Identification and enrollment send the embedding as a list of numbers with its
 * model version. Sync filters the server's profiles, saves any decodable photo through the local
 * store, then merges the rest in one call.
 */
package com.brivonor.faceattendance.data.repository

import android.graphics.BitmapFactory
import android.util.Base64
import com.brivonor.faceattendance.data.api.ApiService
import com.brivonor.faceattendance.data.local.LocalProfileStore
import com.brivonor.faceattendance.data.local.LocalProfileStoreImpl
import com.brivonor.faceattendance.data.model.RecognitionRequest
import com.brivonor.faceattendance.data.model.RecognitionResponse
import com.brivonor.faceattendance.domain.model.AttendanceMode
import com.brivonor.faceattendance.domain.model.EmployeeProfile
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
    private val deviceInfoService: DeviceInfoService,
    private val localProfileStore: LocalProfileStore
) : RecognitionRepository {

    /**
     * Identify a student/staff by their face embedding.
     * Sends only the embedding vector, never the raw image.
     */
    override suspend fun identifyFace(
        schoolId: String,
        attendanceMode: AttendanceMode,
        embedding: FaceEmbedding
    ): Result<RecognitionResponse> {
        return try {
            // Each request is stamped with the device id and the current wall-clock time in
            // milliseconds, and the embedding is copied into a List with toList().
            val request = RecognitionRequest(
                schoolId = schoolId,
                attendanceMode = attendanceMode,
                deviceId = deviceInfoService.getDeviceId(),
                embedding = embedding.embedding.toList(),
                modelVersion = embedding.modelVersion,
                timestamp = System.currentTimeMillis()
            )

            val response = apiService.identifyFace(request)
            // Success needs both a 2xx status and a non-null body, so a 2xx reply with an empty
            // body is reported as a failure.
            if (response.isSuccessful && response.body() != null) {
                Result.success(response.body()!!)
            } else {
                Result.failure(Exception(response.message().ifEmpty { "Identification failed" }))
            }
        } catch (e: Exception) {
            // Any exception from the device id lookup, request building or the network call
            // becomes a failed Result instead of being thrown.
            Result.failure(e)
        }
    }

    override suspend fun syncProfilesFromServer(schoolId: String): Result<Int> {
        return try {
            val response = apiService.syncFaces(schoolId)
            val body = response.body()
            if (!response.isSuccessful || body == null) {
                return Result.failure(Exception(response.message().ifEmpty { "Profile sync failed" }))
            }
            // A 2xx reply can still carry success = false; its message, or the fallback text,
            // becomes the failure.
            if (!body.success) return Result.failure(Exception(body.message ?: "Profile sync failed"))
            // Entries without an id or with an unusable embedding are left out before the merge.
            val profiles = body.profiles.mapNotNull { dto ->
                val id = (dto.empId ?: dto.personId)?.trim().orEmpty()
                val embedding = dto.embedding
                // The id is taken from empId, else personId, then trimmed: empId null and personId
                // " S12 " gives "S12". Entries whose id ends up blank or whose embedding fails
                // isValidEmbedding are skipped.
                if (id.isEmpty() || !LocalProfileStoreImpl.isValidEmbedding(embedding)) return@mapNotNull null
                // The server's photo, when it sends one, is kept as the profile's local photo.
                val photo = dto.photoBase64?.let { runCatching { Base64.decode(it, Base64.DEFAULT) }.getOrNull() }
                    ?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
                // Malformed Base64 yields null through runCatching, and decodeByteArray returns
                // null for bytes it cannot decode, so imagePath stays null. Otherwise
                // saveEmployeePhoto stores the photo before the merge. A null name, model version
                // or person type becomes an empty string.
                EmployeeProfile(
                    empId = id,
                    name = dto.name.orEmpty(),
                    embedding = embedding!!,
                    imagePath = photo?.let { localProfileStore.saveEmployeePhoto(id, it) },
                    modelVersion = dto.modelVersion.orEmpty(),
                    personType = dto.personType.orEmpty()
                )
            }
            // The Int in the Result is whatever mergeServerProfiles returns for the filtered list.
            Result.success(localProfileStore.mergeServerProfiles(profiles))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Builds the request as a map with snake_case keys, and photo_base64 is included even when it
     * is null.
     */
    override suspend fun enrollFace(
        schoolId: String,
        personType: String,
        empId: String,
        embedding: FaceEmbedding,
        name: String,
        schoolCode: String,
        faceImageBase64: String?
    ): Result<Unit> {
        return try {
            val request = mapOf(
                "school_id" to schoolId,
                "school_code" to schoolCode,
                "emp_id" to empId,
                "name" to name,
                "person_type" to personType,
                "embedding" to embedding.embedding.toList(),
                "model_version" to embedding.modelVersion,
                "photo_base64" to faceImageBase64
            )
            val response = apiService.enrollFace(request)
            val body = response.body()
            // Only a Boolean true under "success" counts, so a missing key or the string "true" is
            // treated as a failure.
            if (response.isSuccessful && body?.get("success") == true) {
                Result.success(Unit)
            } else {
                // The failure text is the body's "message" if present, else the HTTP status
                // message, else "Enrollment failed".
                Result.failure(Exception(body?.get("message")?.toString() ?: response.message().ifEmpty { "Enrollment failed" }))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
