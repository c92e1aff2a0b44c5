package com.brivonor.faceattendance.utils

import kotlin.math.sqrt

object FaceNetUtils {
    /**
     * Divides every value by the vector's Euclidean length; an all-zero vector stays zero.
     */
    fun l2Normalize(embedding: FloatArray): FloatArray {
        var sum = 0f
        for (value in embedding) sum += value * value
        val norm = sqrt(sum)
        if (norm <= 0f) return embedding.copyOf()
        return FloatArray(embedding.size) { embedding[it] / norm }
    }
}
