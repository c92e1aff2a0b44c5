/*
 * Holds a latitude, longitude and whether the fix was mocked.
 */
package com.brivonor.faceattendance.utils

data class LocationCoordinates(
    val latitude: Double,
    val longitude: Double,
    val isMock: Boolean = false
)
