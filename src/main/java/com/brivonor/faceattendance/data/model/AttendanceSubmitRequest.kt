/*
 * Request body for an attendance submission, serialized through its SerializedName keys: employee
 * and school codes, time string and coordinates are required, while device id and Base64 photo
 * default to null.
 */
package com.brivonor.faceattendance.data.model

import com.google.gson.annotations.SerializedName

data class AttendanceSubmitRequest(
    @SerializedName("emp_id") val emp_id: String,
    @SerializedName("school_code") val school_code: String,
    @SerializedName("time") val time: String,
    @SerializedName("lat") val lat: Double,
    @SerializedName("long") val long: Double,
    @SerializedName("device_id") val device_id: String? = null,
    @SerializedName("photo_base64") val photo_base64: String? = null
)
