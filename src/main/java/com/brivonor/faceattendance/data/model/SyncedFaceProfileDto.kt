/*
 * Describes one synced face profile by its SerializedName keys, with no field required.
 */
package com.brivonor.faceattendance.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every property is nullable, so callers must check identifiers and embedding before using a
 * profile, even on a successful sync.
 */
data class SyncedFaceProfileDto(
    @SerializedName("emp_id") val empId: String? = null,
    @SerializedName("person_id") val personId: String? = null,
    @SerializedName("name") val name: String? = null,
    @SerializedName("person_type") val personType: String? = null,
    @SerializedName("model_version") val modelVersion: String? = null,
    @SerializedName("embedding") val embedding: List<Float>? = null,
    @SerializedName("photo_base64") val photoBase64: String? = null
)
