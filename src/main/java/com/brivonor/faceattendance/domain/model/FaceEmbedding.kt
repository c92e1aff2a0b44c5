/*
 * Holds a face vector with its model version and declared dimension, and compares and hashes the
 * array by content, so equal vectors match in sets and maps.
 */
package com.brivonor.faceattendance.domain.model

data class FaceEmbedding(
    val embedding: FloatArray,
    val modelVersion: String,
    val dimension: Int
) {
    // Arrays need content-based comparison instead of reference equality
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as FaceEmbedding
        if (!embedding.contentEquals(other.embedding)) return false
        if (modelVersion != other.modelVersion) return false
        // The dimension is compared as stored; nothing here checks it against embedding.size.
        return dimension == other.dimension
    }

    override fun hashCode(): Int {
        var result = embedding.contentHashCode()
        result = 31 * result + modelVersion.hashCode()
        result = 31 * result + dimension
        return result
    }
}
