/*
 * Liveness outcomes, from UNKNOWN and CHECKING to LIVE, SPOOF_SUSPECTED or FAILED.
 */
package com.brivonor.faceattendance.domain.service

enum class LivenessState {
    UNKNOWN,
    CHECKING,
    LIVE,
    SPOOF_SUSPECTED,
    FAILED
}
