/*
 * Defines the contract for keeping employee face profiles on the device: reading, saving, merging
 * server enrollments, storing a photo, deleting, and finding the profile whose stored embeddings
 * best match a live one.
 */
package com.brivonor.faceattendance.data.local

import android.graphics.Bitmap
import com.brivonor.faceattendance.domain.model.EmployeeProfile

interface LocalProfileStore {
    fun getProfiles(): List<EmployeeProfile>
    fun saveProfile(profile: EmployeeProfile): Boolean
    fun mergeServerProfiles(serverProfiles: List<EmployeeProfile>): Int
    fun saveEmployeePhoto(empId: String, bitmap: Bitmap): String?
    fun deleteProfile(empId: String): Boolean
    fun findMatchingProfile(
        embedding: FloatArray,
        threshold: Float = DEFAULT_SIMILARITY_THRESHOLD
    ): EmployeeProfile?

    companion object {
        // Minimum cosine similarity the best match must reach, on a scale of -1 to 1.
        const val DEFAULT_SIMILARITY_THRESHOLD = 0.60f
        /**
         * Reject matches whose Euclidean distance on the L2-normalized vectors
         * exceeds this.
         */
        const val MAX_EUCLIDEAN_DISTANCE = 0.90f
    }
}
