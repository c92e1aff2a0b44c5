/*
 * Finds the first site-local IPv4 address on an interface that is up, not loopback and not
 * virtual, and builds an HTTP URL from it; any exception yields null.
 */
package com.brivonor.faceattendance.utils

import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.Collections

object LanAddress {

    fun getIpv4Address(): String? {
        return try {
            Collections.list(NetworkInterface.getNetworkInterfaces())
                .filter { it.isUp && !it.isLoopback && !it.isVirtual }
                .flatMap { nic -> Collections.list(nic.inetAddresses) }
                .filterIsInstance<Inet4Address>()
                .firstOrNull { it.isSiteLocalAddress && !it.isLoopbackAddress }
                ?.hostAddress
        } catch (_: Exception) {
            null
        }
    }

    fun panelUrl(port: Int): String? {
        val ip = getIpv4Address() ?: return null
        return "http://$ip:$port"
    }
}
