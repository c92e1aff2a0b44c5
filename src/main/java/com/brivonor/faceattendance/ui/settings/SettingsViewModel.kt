/*
 * Holds Compose-observable settings state that three coroutines started in init keep filled: one
 * mirrors the stored device settings flow, one reads the device ID once, and one tracks network
 * status. Change handlers update state at once, then persist the value in a background coroutine,
 * so the screen changes before storage finishes. Logout raises isLoggedOut only after the
 * repository call returns.
 */
package com.brivonor.faceattendance.ui.settings

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brivonor.faceattendance.domain.model.AttendanceMode
import com.brivonor.faceattendance.domain.repository.AuthRepository
import com.brivonor.faceattendance.domain.repository.SettingsRepository
import com.brivonor.faceattendance.domain.service.AdminPinService
import com.brivonor.faceattendance.domain.service.DeviceInfoService
import com.brivonor.faceattendance.utils.NetworkObserver
import com.brivonor.faceattendance.utils.NetworkStatus
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * ViewModel for the Settings screen.
 * Manages device settings, adminPin, and logout.
 */
class SettingsViewModel(
    private val authRepository: AuthRepository,
    private val settingsRepository: SettingsRepository,
    private val deviceInfoService: DeviceInfoService,
    private val networkObserver: NetworkObserver,
    private val adminPinService: AdminPinService,
) : ViewModel() {

    var deviceName by mutableStateOf("")

    var attendanceMode by mutableStateOf(AttendanceMode.STUDENT)

    var selectedCameraId by mutableStateOf("0")

    var deviceId by mutableStateOf("")

    /**
     * Starts as a masked placeholder and is never loaded from storage here, so it reads "****"
     * until onAdminPinChange sets a value.
     */
    var adminPin by mutableStateOf("****")

    var networkStatus by mutableStateOf(NetworkStatus.OFFLINE)

    var isLoggedOut by mutableStateOf(false)

    init {
        // Load settings
        viewModelScope.launch {
            // Each emission overwrites all three fields, so a stored value that arrives later
            // replaces whatever the handlers below have set.
            settingsRepository.getDeviceSettings().collectLatest { config ->
                deviceName = config.deviceName
                attendanceMode = config.attendanceMode
                selectedCameraId = config.selectedCameraId
            }
        }

        // Load device ID
        viewModelScope.launch {
            deviceId = deviceInfoService.getDeviceId()
        }

        // Observe network status
        viewModelScope.launch {
            networkObserver.status.collectLatest { status ->
                networkStatus = status
            }
        }
    }

    fun onDeviceNameChange(name: String) {
        deviceName = name
        viewModelScope.launch {
            settingsRepository.updateDeviceName(name)
        }
    }

    fun onAttendanceModeChange(mode: AttendanceMode) {
        attendanceMode = mode
        viewModelScope.launch {
            settingsRepository.updateAttendanceMode(mode)
        }
    }

    fun onAdminPinChange(newPin: String) {
        // Accepts only digit strings up to 8 characters, and an empty string passes because all()
        // on empty is true. For example, "1234" is saved, while "12a4" and "123456789" are dropped
        // without notice.
        if (newPin.all { it.isDigit() } && newPin.length <= 8) {
            adminPin = newPin
            viewModelScope.launch {
                adminPinService.updatePin(newPin)
            }
        }
    }

    fun onLogoutClick() {
        viewModelScope.launch {
            authRepository.logout()
            // If logout() throws, this line never runs and the flag stays false.
            isLoggedOut = true
        }
    }
}
