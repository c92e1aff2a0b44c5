/*
 * Enumerates the enrollment flow's five states, from scanning to success or error.
 */
package com.brivonor.faceattendance.ui.enrollment

enum class EnrollmentStep {
    SCANNING,
    FACE_CAPTURED,
    SAVING,
    SUCCESS,
    ERROR
}
