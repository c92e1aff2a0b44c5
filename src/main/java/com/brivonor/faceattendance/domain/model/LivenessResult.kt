/*
 * Pairs a liveness state with an optional message, defaulting to UNKNOWN with no message.
 */
package com.brivonor.faceattendance.domain.model

import com.brivonor.faceattendance.domain.service.LivenessState

data class LivenessResult(
    val state: LivenessState = LivenessState.UNKNOWN,
    val message: String? = null
)
