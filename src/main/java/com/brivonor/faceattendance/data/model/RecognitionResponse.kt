/*
 * Holds a recognition result where only matched is required; person, confidence, attendance and
 * message fields default to null when absent.
 */
package com.brivonor.faceattendance.data.model

data class RecognitionResponse(
    val matched: Boolean,
    val personId: String? = null,
    val personName: String? = null,
    val personType: String? = null,
    val confidence: Float? = null,
    val attendanceMarked: Boolean? = null,
    val attendanceAlreadyMarked: Boolean? = null,
    val attendanceId: String? = null,
    val message: String? = null
)
