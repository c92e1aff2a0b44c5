/*
 * Names each stage of face detection, from no face to captured.
 */
package com.brivonor.faceattendance.domain.model

/**
 * Face detection states.
 */
enum class FaceDetectionState {
    NO_FACE,
    MULTIPLE_FACES,
    FACE_TOO_FAR,
    FACE_NOT_ALIGNED,
    FACE_READY,
    CAPTURING,
    CAPTURED
}
