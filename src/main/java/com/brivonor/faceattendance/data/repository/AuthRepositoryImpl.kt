/*
 * Keeps the signed-in session in encrypted shared preferences and mirrors it in a StateFlow that
 * observers read. When the class is built, the stored values seed the flow, so it starts with
 * whatever the last login saved. login sends the credentials through ApiService, then on success
 * writes the session to storage before publishing it to the flow. logout wipes storage, then
 * resets the flow.
 */
package com.brivonor.faceattendance.data.repository

import android.content.Context
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.brivonor.faceattendance.data.api.ApiService
import com.brivonor.faceattendance.domain.model.AuthSession
import com.brivonor.faceattendance.domain.repository.AuthRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

class AuthRepositoryImpl(
    context: Context,
    private val apiService: ApiService
) : AuthRepository {
    private val masterKey = MasterKey.Builder(context)
        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
        .build()

    private val sharedPreferences = EncryptedSharedPreferences.create(
        context,
        "secure_auth_prefs",
        masterKey,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
    )

    /**
     * Property initializers run in declaration order, so sharedPreferences must be declared above
     * this line for loadSession to read it.
     */
    private val _authSession = MutableStateFlow(loadSession())
    override val authSession: StateFlow<AuthSession> = _authSession.asStateFlow()

    /**
     * Missing keys fall back to signed out, an empty school id and a null token.
     */
    private fun loadSession(): AuthSession {
        return AuthSession(
            isAuthenticated = sharedPreferences.getBoolean("is_authenticated", false),
            schoolId = sharedPreferences.getString("school_id", "") ?: "",
            token = sharedPreferences.getString("auth_token", null)
        )
    }

    override suspend fun login(schoolId: String, username: String, password: String): Result<Unit> {
        return try {
            val request = mapOf(
                "username" to username,
                "password" to password
            )
            val response = apiService.login(request)
            if (response.isSuccessful) {
                val apiBody = response.body()
                
                // Only a Boolean true passes this check; a missing key or a string "true" goes to
                // the failure branch.
                if (apiBody?.get("success") == true) {
                    // The token is kept only when the body holds it as a String, otherwise it is
                    // stored as null.
                    val finalToken = apiBody["token"] as? String
                    // Non-string values go through toString, and a missing key gives an empty id.
                    val finalSchoolId = apiBody["schoolId"]?.toString() ?: ""

                    val newSession = AuthSession(
                        isAuthenticated = true,
                        schoolId = finalSchoolId,
                        token = finalToken
                    )
                    saveSession(newSession)
                    _authSession.value = newSession
                    Result.success(Unit)
                } else {
                    Result.failure(Exception(apiBody?.get("message")?.toString() ?: "Login failed"))
                }
            } else {
                val errorText = response.errorBody()?.string() ?: ""
                val errorMsg = try {
                    val json = JSONObject(errorText)
                    // "detail" is preferred, then "message"; an empty or non-JSON body makes
                    // JSONObject throw, giving for example "Server Error: 401".
                    json.optString("detail", json.optString("message", "Server Error: ${response.code()}"))
                } catch (e: Exception) {
                    "Server Error: ${response.code()}"
                }
                Result.failure(Exception(errorMsg))
            }
        } catch (e: Exception) {
            // Network and parsing exceptions are returned as failures instead of propagating to
            // the caller.
            Result.failure(e)
        }
    }

    private fun saveSession(session: AuthSession) {
        sharedPreferences.edit()
            .putBoolean("is_authenticated", session.isAuthenticated)
            .putString("school_id", session.schoolId)
            .putString("auth_token", session.token)
            .apply()
    }

    override suspend fun logout() {
        // commit writes synchronously, so storage is cleared before the flow reports the
        // signed-out default session.
        sharedPreferences.edit().clear().commit()
        _authSession.value = AuthSession()
    }
}
