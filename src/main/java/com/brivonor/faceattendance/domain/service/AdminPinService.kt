package com.brivonor.faceattendance.domain.service

interface AdminPinService {
    suspend fun verifyPin(enteredPin: String): Boolean
    suspend fun updatePin(newPin: String)
    /**
     * A plain property, not suspend, so callers can read it synchronously.
     */
    val isThrottled: Boolean
    /**
     * Whole seconds left of the throttle window, rounded up; 0 when not throttled.
     */
    fun getRemainingLockoutSeconds(): Long
}
