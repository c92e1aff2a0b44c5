/*
 * Reply to a face sync call: success flag, optional message, and the received profiles, which
 * default to an empty list.
 */
package com.brivonor.faceattendance.data.model

import com.google.gson.annotations.SerializedName

data class FaceSyncResponse(
    @SerializedName("success") val success: Boolean = false,
    @SerializedName("profiles") val profiles: List<SyncedFaceProfileDto> = emptyList(),
    @SerializedName("message") val message: String? = null
)
