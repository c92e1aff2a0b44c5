package com.brivonor.faceattendance.domain.model

/**
 * Attendance modes supported by the system.
 */
enum class AttendanceMode {
    /**
     * Sent in each recognition request; DeviceSettings starts with STUDENT.
     */
    STUDENT,  // For student attendance
    STAFF     // For staff attendance
}
