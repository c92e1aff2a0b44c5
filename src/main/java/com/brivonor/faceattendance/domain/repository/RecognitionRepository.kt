package com.brivonor.faceattendance.domain.repository

import com.brivonor.faceattendance.data.model.RecognitionResponse
import com.brivonor.faceattendance.domain.model.AttendanceMode
import com.brivonor.faceattendance.domain.model.FaceEmbedding

interface RecognitionRepository {
    /**
     * The outcome is wrapped in a Result, so callers check success or failure instead of catching
     * exceptions.
     */
    suspend fun identifyFace(
        schoolId: String,
        attendanceMode: AttendanceMode,
        embedding: FaceEmbedding
    ): Result<RecognitionResponse>

    /**
     * Fetches the school's enrolled people and merges them into the local profile store; the
     * count is how many the store merged.
     */
    suspend fun syncProfilesFromServer(schoolId: String): Result<Int>

    /**
     * Sends one enrolled person (primary embedding, name, type and photo) to the server.
     */
    suspend fun enrollFace(
        schoolId: String,
        personType: String,
        empId: String,
        embedding: FaceEmbedding,
        name: String,
        schoolCode: String = "",
        faceImageBase64: String? = null
    ): Result<Unit>
}
