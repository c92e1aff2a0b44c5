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
}
