/*
 * Advertises an HTTP service on the given port over mDNS, bound to the LAN address from
 * LanAddress. start creates a JmDNS instance and registers the service; stop unregisters
 * everything, closes the instance and clears it.
 */
package com.brivonor.faceattendance.utils

import android.content.Context
import android.util.Log

import java.net.InetAddress

import javax.jmdns.JmDNS
import javax.jmdns.ServiceInfo

class MdnsAdvertiser(private val context: Context) {

    private var jmdns: JmDNS? = null

    fun start(port: Int) {
        try {
            // Without a LAN IPv4 address, start returns and nothing is registered.
            val ip = LanAddress.getIpv4Address() ?: return

            jmdns = JmDNS.create(InetAddress.getByName(ip), "brivonor")

            val serviceInfo = ServiceInfo.create(
                "_http._tcp.local.",
                "BrivoNor",
                port,
                "Shala Connect Face Attendance admin panel"
            )

            jmdns?.registerService(serviceInfo)
            Log.i("MdnsAdvertiser", "Registered brivonor.local -> $ip:$port")

        } catch (e: Exception) {
            Log.w("MdnsAdvertiser", "mDNS registration failed: ${e.message}")
            // Releases any partly created instance, so a failed start leaves jmdns null.
            stop()
        }
    }

    fun stop() {
        try {
            jmdns?.unregisterAllServices()
            jmdns?.close()
        } catch (_: Exception) {
        }
        // Cleared even when unregistering or closing throws, so a later start begins with a fresh
        // instance.
        jmdns = null
    }
}
