/*
 * Enumerates the terminal's scan states, from IDLE through liveness and processing to an outcome
 * or ERROR.
 */
package com.brivonor.faceattendance.domain.model

enum class TerminalState {
    IDLE,
    SCANNING,
    HOLD_STILL,
    LIVENESS_REQUIRED,
    PROCESSING,
    RECOGNIZED,
    ALREADY_MARKED,
    NOT_RECOGNIZED,
    UNCERTAIN,
    ERROR
}
