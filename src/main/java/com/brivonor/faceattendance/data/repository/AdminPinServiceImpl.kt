/*
 * Checks and changes an admin PIN kept as a SHA-256 hex hash in encrypted shared preferences.
 * verifyPin hashes the entered PIN, compares it with the stored hash and records the attempt time.
 * isThrottled and getRemainingLockoutSeconds measure that time against a two-second window. A call
 * made inside the window first suspends for the full window. updatePin replaces the stored hash.
 */
package com.brivonor.faceattendance.data.repository

import android.content.Context
import android.content.SharedPreferences

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

import com.brivonor.faceattendance.domain.service.AdminPinService

import java.security.MessageDigest

import kotlinx.coroutines.delay

class AdminPinServiceImpl(
    context: Context
) : AdminPinService {

    private val masterKey = MasterKey.Builder(context)
        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
        .build()

    private val sharedPreferences: SharedPreferences = EncryptedSharedPreferences.create(
        context,
        "secure_pin_prefs",
        masterKey,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
    )

    private var failedAttempts = 0
    /**
     * Zero until the first verifyPin call, so no throttling applies at start.
     */
    private var lastAttemptTime = 0L
    private val THROTTLE_MS = 2000L // 2 seconds delay

    override suspend fun verifyPin(enteredPin: String): Boolean {
        if (isThrottled) {
            delay(THROTTLE_MS)
        }
        
        // Set after any delay, so each attempt restarts the two-second window.
        lastAttemptTime = System.currentTimeMillis()

        // With no stored hash, the entered PIN is matched against the default's hash.
        val storedHash = sharedPreferences.getString("pin_hash", hashPin("0000")) // Default "0000"
        val enteredHash = hashPin(enteredPin)

        return if (storedHash == enteredHash) {
            failedAttempts = 0
            true
        } else {
            failedAttempts++
            false
        }
    }

    override suspend fun updatePin(newPin: String) {
        val newHash = hashPin(newPin)
        sharedPreferences.edit().putString("pin_hash", newHash).apply()
    }

    override val isThrottled: Boolean
        get() = System.currentTimeMillis() - lastAttemptTime < THROTTLE_MS

    override fun getRemainingLockoutSeconds(): Long {
        val remainingMs = THROTTLE_MS - (System.currentTimeMillis() - lastAttemptTime)
        // Rounds up: 1500 ms left gives (1500 + 999) / 1000 = 2 seconds, and 0 or less gives 0.
        return if (remainingMs <= 0) 0 else (remainingMs + 999) / 1000
    }

    private fun hashPin(pin: String): String {
        val bytes = MessageDigest.getInstance("SHA-256").digest(pin.toByteArray())
        // Each byte becomes two lowercase hex digits, giving a 64-character string.
        return bytes.joinToString("") { "%02x".format(it) }
    }
}
