/*
 * Declares the Retrofit endpoints for device activation, login, face identification, enrollment,
 * face sync and attendance submission. Each suspend call returns a Retrofit Response, so callers
 * check the status code and body themselves; activation, login and enrollment exchange loose maps
 * instead of model classes.
 */
package com.brivonor.faceattendance.data.api

import com.brivonor.faceattendance.data.model.AttendanceSubmitRequest
import com.brivonor.faceattendance.data.model.AttendanceSubmitResponse
import com.brivonor.faceattendance.data.model.FaceSyncResponse
import com.brivonor.faceattendance.data.model.RecognitionRequest
import com.brivonor.faceattendance.data.model.RecognitionResponse
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface ApiService {
    @POST("api/v1/activate-device")
    suspend fun activateDevice(@Body request: Map<String, String>): Response<Map<String, Any>>
    
    @POST("api/v1/identify")
    suspend fun identifyFace(@Body request: RecognitionRequest): Response<RecognitionResponse>
    
    @POST("api/v1/login")
    suspend fun login(@Body request: Map<String, String>): Response<Map<String, Any>>
    
    @POST("api/v1/attendance/submit")
    suspend fun submitAttendance(@Body request: AttendanceSubmitRequest): Response<AttendanceSubmitResponse>

    @GET("api/v1/faces/sync")
    suspend fun syncFaces(@Query("school_id") schoolId: String): Response<FaceSyncResponse>

    @POST("api/v1/faces/enroll")
    suspend fun enrollFace(@Body request: Map<String, @JvmSuppressWildcards Any?>): Response<Map<String, Any>>
}
