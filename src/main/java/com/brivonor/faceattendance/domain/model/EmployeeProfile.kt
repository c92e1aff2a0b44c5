/*
 * One person's face profile as the local store keeps it: the primary embedding, up to four extra
 * angles, the photo path and who the person is.
 */
package com.brivonor.faceattendance.domain.model

data class EmployeeProfile(
    val empId: String,
    val name: String,
    val embedding: List<Float>,
    val imagePath: String? = null,
    val modelVersion: String = "",
    val personType: String = "",
    val registeredAt: Long = System.currentTimeMillis(),
    val extraEmbeddings: List<List<Float>>? = null
) {
    /**
     * The primary embedding followed by the extras. A getter without a backing field, so Gson
     * neither stores nor reads it.
     */
    val allEmbeddings: List<List<Float>>
        get() = listOf(embedding) + extraEmbeddings.orEmpty()
}
