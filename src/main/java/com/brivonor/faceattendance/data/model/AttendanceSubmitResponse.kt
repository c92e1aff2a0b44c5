/*
 * Maps a submission reply whose snake_case keys become camelCase properties.
 */
package com.brivonor.faceattendance.data.model

import com.google.gson.annotations.SerializedName

/**
 * When built directly in Kotlin, success and matched default to true; every other field stays null
 * unless the server supplies it.
 */
data class AttendanceSubmitResponse(
    val success: Boolean = true,
    val message: String? = null,
    val matched: Boolean? = true,
    @SerializedName("already_marked") val alreadyMarked: Boolean? = null,
    @SerializedName("marked_at") val markedAt: String? = null,
    @SerializedName("color") val color: String? = null,
    @SerializedName("voice_message") val voiceMessage: String? = null,
    @SerializedName("title") val title: String? = null
)
