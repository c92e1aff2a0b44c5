/*
 * Picks the most accurate last-known location across enabled providers and reports it with a mock
 * flag. Every failure path (no location permission, no location service, no cached fix, or any
 * exception) returns 0.0, 0.0 with mock false, so that result stands for no location.
 */
package com.brivonor.faceattendance.utils

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Build

import androidx.core.content.ContextCompat

class LocationHelper(private val context: Context) {

    // Get last known location
    @SuppressLint("MissingPermission")
    fun getCurrentLocation(): LocationCoordinates {
        try {
            // Permission check
            val hasFine = ContextCompat.checkSelfPermission(
                context,
                android.Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED

            val hasCoarse = ContextCompat.checkSelfPermission(
                context,
                android.Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED

            // Either fine or coarse permission is enough; the lookup is skipped only when both are
            // missing.
            if (!hasFine && !hasCoarse) {
                return LocationCoordinates(0.0, 0.0, false)
            }

            val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
                ?: return LocationCoordinates(0.0, 0.0, false)

            // Check providers and get best last known location
            var bestLocation: Location? = null
            // Only enabled providers are queried, and getLastKnownLocation returns a cached fix
            // without requesting a new one, so each may be null or old.
            val providers = locationManager.getProviders(true)

            for (provider in providers) {
                val location = locationManager.getLastKnownLocation(provider)
                // A lower accuracy value is a tighter radius in metres, so a 5 m fix replaces a 30
                // m one; on a tie the earlier provider's fix is kept.
                if (location != null && (bestLocation == null || location.accuracy < bestLocation.accuracy)) {
                    bestLocation = location
                }
            }

            return if (bestLocation != null) {
                // Location.isMock exists from API 31; older releases read the deprecated
                // isFromMockProvider.
                val mock = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    bestLocation.isMock
                } else {
                    @Suppress("DEPRECATION")
                    bestLocation.isFromMockProvider
                }
                LocationCoordinates(
                    bestLocation.latitude,
                    bestLocation.longitude,
                    mock
                )
            } else {
                LocationCoordinates(0.0, 0.0, false)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return LocationCoordinates(0.0, 0.0, false)
        }
    }
}
