/*
 * Builds the app's three view models from one shared set of repositories and services, handing
 * each only the dependencies its constructor takes. The ViewModelProvider calls create with the
 * requested class. The factory picks a branch by assignability, constructs that model and casts it
 * to T, and any other class throws.
 */
package com.brivonor.faceattendance.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.brivonor.faceattendance.domain.repository.AuthRepository
import com.brivonor.faceattendance.domain.repository.RecognitionRepository
import com.brivonor.faceattendance.domain.repository.SettingsRepository
import com.brivonor.faceattendance.domain.service.AdminPinService
import com.brivonor.faceattendance.domain.service.DeviceInfoService
import com.brivonor.faceattendance.domain.service.FaceEmbeddingService
import com.brivonor.faceattendance.ui.attendance.AttendanceViewModel
import com.brivonor.faceattendance.ui.login.LoginViewModel
import com.brivonor.faceattendance.ui.settings.SettingsViewModel
import com.brivonor.faceattendance.utils.NetworkObserver

class ViewModelFactory(
    private val authRepository: AuthRepository,
    private val settingsRepository: SettingsRepository,
    private val faceEmbeddingService: FaceEmbeddingService,
    private val recognitionRepository: RecognitionRepository,
    private val deviceInfoService: DeviceInfoService,
    private val networkObserver: NetworkObserver,
    private val adminPinService: AdminPinService
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // The branches are tested in order with isAssignableFrom, so the requested class matches
        // the first listed model that is that class or a subtype of it; asking for ViewModel
        // itself would yield a LoginViewModel.
        return when {
            modelClass.isAssignableFrom(LoginViewModel::class.java) -> {
                // The cast is unchecked; it holds because this branch has already matched
                // modelClass.
                LoginViewModel(authRepository) as T
            }
            modelClass.isAssignableFrom(AttendanceViewModel::class.java) -> {
                AttendanceViewModel(
                    authRepository,
                    settingsRepository,
                    faceEmbeddingService,
                    recognitionRepository
                ) as T
            }
            modelClass.isAssignableFrom(SettingsViewModel::class.java) -> {
                SettingsViewModel(
                    authRepository,
                    settingsRepository,
                    deviceInfoService,
                    networkObserver,
                    adminPinService
                ) as T
            }
            else -> throw IllegalArgumentException("Unknown ViewModel class")
        }
    }
}
