/*
 * Turns a bitmap into a FaceEmbedding wrapped in Result, and exposes the model version and
 * embedding dimension.
 */
package com.brivonor.faceattendance.domain.service

import android.graphics.Bitmap
import com.brivonor.faceattendance.domain.model.FaceEmbedding

interface FaceEmbeddingService {
    val modelVersion: String
    val embeddingDimension: Int
    suspend fun generateEmbedding(bitmap: Bitmap): Result<FaceEmbedding>
}
