/*
 * Keeps the login form fields and the request status as Compose observable state. onLoginClick
 * sends the current fields to the auth repository on the ViewModel's coroutine scope, then records
 * either success or an error message.
 */
package com.brivonor.faceattendance.ui.login

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brivonor.faceattendance.domain.repository.AuthRepository
import kotlinx.coroutines.launch

class LoginViewModel(
    private val authRepository: AuthRepository
) : ViewModel() {

    var schoolId  by mutableStateOf("")
    var username  by mutableStateOf("")
    var password  by mutableStateOf("")

    var isLoading    by mutableStateOf(false)
    var loginError   by mutableStateOf<String?>(null)
    var loginSuccess by mutableStateOf(false)

    fun onLoginClick() {
        viewModelScope.launch {
            // Clearing the previous error here hides a stale message while the new request runs.
            isLoading  = true
            loginError = null

            val result = authRepository.login(
                schoolId = schoolId,
                username = username,
                password = password
            )

            if (result.isSuccess) {
                loginSuccess = true
            } else {
                // Falls back to a generic message when the failure carries no exception or its
                // message is null.
                loginError = result.exceptionOrNull()?.message ?: "Login failed"
            }
            isLoading = false
        }
    }
}
