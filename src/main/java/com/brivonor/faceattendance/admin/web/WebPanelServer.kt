/*
 * Runs an HTTP server on the device's LAN port that serves one embedded HTML page and a set of
 * JSON endpoints for reading status, listing and editing face profiles, starting profile and
 * attendance syncs, and changing app settings. Every request enters through serve, which cuts off
 * the query, routes by path and method, and wraps all handlers in one catch that turns any thrown
 * exception into a 500 JSON error. Login trades the admin PIN for a random token kept in an
 * in-memory map of token to expiry time. Every other /api/ call must present a live token, and
 * each successful check pushes that token's expiry forward. Handlers reach the suspend
 * repositories through runBlocking, some of them bounded by timeouts, and every reply goes through
 * shared helpers that set the content type and no-store caching.
 */
package com.brivonor.faceattendance.admin.web

import android.content.Context
import android.os.Build
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.brivonor.faceattendance.BrivoNorApplication
import com.brivonor.faceattendance.data.api.ApiService
import com.brivonor.faceattendance.data.local.LocalProfileStore
import com.brivonor.faceattendance.data.local.PendingAttendanceStore
import com.brivonor.faceattendance.domain.model.AttendanceMode
import com.brivonor.faceattendance.domain.repository.AuthRepository
import com.brivonor.faceattendance.domain.repository.RecognitionRepository
import com.brivonor.faceattendance.domain.repository.SettingsRepository
import com.brivonor.faceattendance.domain.service.AdminPinService
import com.brivonor.faceattendance.domain.service.DeviceInfoService
import com.brivonor.faceattendance.utils.LanAddress
import fi.iki.elonen.NanoHTTPD
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

/**
 * LAN web admin ("web panel") embedded in the app.
 *
 * - Serves ONE embedded page (assets/webpanel/index.html) at `/`.
 * - Exposes small JSON endpoints under `/api/...`.
 * - Login is a PIN token; the JSON API requires `Authorization: Bearer <token>`
 *   or a `?token=` query parameter. Sessions are in-memory and expire.
 */
@Suppress("CallToRunBlockingInCoroutine")
class WebPanelServer(
    private val context: Context,
    private val application: BrivoNorApplication,
    private val localProfileStore: LocalProfileStore,
    internal val pendingAttendanceStore: PendingAttendanceStore,
    private val adminPinService: AdminPinService,
    private val authRepository: AuthRepository,
    internal val recognitionRepository: RecognitionRepository,
    internal val settingsRepository: SettingsRepository,
    internal val deviceInfoService: DeviceInfoService,
    internal val apiService: ApiService,
    port: Int = DEFAULT_PORT
) : NanoHTTPD(port) {

    /**
     * Copy of the constructor port, kept so handleStatus can report which port the panel listens
     * on.
     */
    private val panelPort = port
    private val gson = Gson()
    /**
     * Shared by NanoHTTPD's request threads, hence the concurrent map. Keys are 32-character hex
     * tokens from handleLogin and values are absolute expiry times in epoch milliseconds. Entries
     * leave the map in three ways: validateToken drops one it finds expired, purgeExpiredSessions
     * sweeps on each login, and handleLogout clears them all. Nothing outlives this object.
     */
    private val sessions = ConcurrentHashMap<String, Long>() // token -> expiresAtMs

    /**
     * Read from the app assets on the first request for the page and then cached for the life of
     * the server. If the asset read throws, serve answers 500 and the next page request tries the
     * read again.
     */
    private val html: String by lazy {
        context.assets.open("webpanel/index.html")
            .bufferedReader(Charsets.UTF_8)
            .use { it.readText() }
    }

    override fun serve(session: IHTTPSession): Response {
        // Everything from '?' on is cut off so routing compares only the path, and an empty result
        // becomes "/" so it still reaches the page.
        val uri = session.uri.substringBefore('?').ifEmpty { "/" }
        return try {
            when {
                // The page and favicon need no token, so the browser can load the login form
                // before it has one.
                uri == "/" || uri == "/index.html" -> htmlResponse()
                // The browser's automatic favicon request gets an empty 204 instead of an error.
                uri == "/favicon.ico" -> newFixedLengthResponse(Response.Status.NO_CONTENT, "text/plain", "")
                // Login is matched before the /api/ prefix check because it is the one JSON
                // endpoint that needs no token. A GET to /api/login falls into the guarded branch
                // and, once authorised, ends as Unknown endpoint.
                uri == "/api/login" && session.method == Method.POST -> handleLogin(session)
                uri.startsWith("/api/") -> {
                    // The token check runs before the path is examined, so a caller without a
                    // valid token gets 401 even for an endpoint that does not exist. The return
                    // exits serve directly.
                    if (!isAuthorized(session)) {
                        return jsonError(Response.Status.UNAUTHORIZED, "Unauthorized. Log in with the admin PIN.")
                    }
                    when {
                        // Each route needs both the exact path and the method. The right path with
                        // the wrong method falls through to the 404 below.
                        uri == "/api/status" && session.method == Method.GET -> handleStatus()
                        uri == "/api/profiles" && session.method == Method.GET -> handleProfiles()
                        uri == "/api/profiles/photo" && session.method == Method.GET -> handlePhoto(session)
                        uri == "/api/profiles/delete" && session.method == Method.POST -> handleDeleteProfile(session)
                        uri == "/api/profiles/rename" && session.method == Method.POST -> handleRenameProfile(session)
                        uri == "/api/profiles/sync" && session.method == Method.POST -> handleProfileSync()
                        uri == "/api/attendance/pending" && session.method == Method.GET -> handlePendingAttendance()
                        uri == "/api/attendance/sync" && session.method == Method.POST -> handleAttendanceSync()
                        uri == "/api/enrollment/start" && session.method == Method.POST -> handleEnrollmentStart()
                        uri == "/api/settings" && session.method == Method.GET -> handleSettingsGet()
                        uri == "/api/settings/device-name" && session.method == Method.POST -> handleSettingsDeviceName(session)
                        uri == "/api/settings/attendance-mode" && session.method == Method.POST -> handleSettingsAttendanceMode(session)
                        uri == "/api/settings/school-code" && session.method == Method.POST -> handleSettingsSchoolCode(session)
                        uri == "/api/settings/camera" && session.method == Method.POST -> handleSettingsCamera(session)
                        uri == "/api/settings/kiosk" && session.method == Method.POST -> handleSettingsKiosk(session)
                        uri == "/api/settings/uninstall-protection" && session.method == Method.POST -> handleSettingsUninstall(session)
                        uri == "/api/settings/auto-start" && session.method == Method.POST -> handleSettingsAutoStart(session)
                        uri == "/api/settings/voice-language" && session.method == Method.POST -> handleSettingsVoiceLanguage(session)
                        uri == "/api/settings/low-light" && session.method == Method.POST -> handleSettingsLowLight(session)
                        uri == "/api/admin/change-pin" && session.method == Method.POST -> handleChangePin(session)
                        uri == "/api/auth/logout" && session.method == Method.POST -> handleLogout()
                        else -> jsonError(Response.Status.NOT_FOUND, "Unknown endpoint")
                    }
                }
                else -> jsonError(Response.Status.NOT_FOUND, "Not found")
            }
        } catch (e: Exception) {
            // Any exception that escapes a handler, such as a failed asset read or a store error,
            // is printed and returned as a 500 carrying the exception's own message.
            e.printStackTrace()
            jsonError(Response.Status.INTERNAL_ERROR, e.message ?: "Server error")
        }
    }

    // ---------- Auth ----------

    private fun handleLogin(session: IHTTPSession): Response {
        // The body must be a JSON object. A missing, non-primitive or all-space pin gives 400
        // before the throttle is consulted.
        val body = readJsonBody(session) ?: return jsonError(Response.Status.BAD_REQUEST, "Invalid JSON body")
        val pin = body.get("pin")?.takeIf { it.isJsonPrimitive }?.asString?.trim().orEmpty()
        if (pin.isEmpty()) return jsonError(Response.Status.BAD_REQUEST, "Admin PIN required")
        // The throttle is checked before verifyPin, so a caller that is locked out gets no
        // verification at all. The wait shown is never below 2 seconds: a remaining lockout of 0 s
        // is reported as "2s".
        if (adminPinService.isThrottled) {
            val wait = adminPinService.getRemainingLockoutSeconds().coerceAtLeast(2)
            return jsonError(Response.Status.UNAUTHORIZED, "Too many attempts. Try again in ${wait}s.")
        }
        // runBlocking runs the suspend PIN check on the request thread, which stays blocked until
        // verifyPin returns.
        val ok = runBlocking { adminPinService.verifyPin(pin) }
        if (!ok) return jsonError(Response.Status.UNAUTHORIZED, "Incorrect PIN")
        // Bulk sweeping happens only here, so tokens that expire without being used again stay in
        // the map until the next successful login.
        purgeExpiredSessions()
        // A random UUID with its dashes removed gives a 32-character hex token.
        val token = UUID.randomUUID().toString().replace("-", "")
        // The expiry is set 12 hours from now, and validateToken extends it on every authorised
        // call.
        sessions[token] = System.currentTimeMillis() + SESSION_TTL_MS
        return jsonResponse(mapOf("success" to true, "token" to token))
    }

    private fun isAuthorized(session: IHTTPSession): Boolean {
        // NanoHTTPD stores header names in lower case, which is why the lookup key is
        // "authorization".
        val header = session.headers["authorization"]?.trim()
        // The scheme match ignores case, so "bearer abc" also works. substring(7) skips the seven
        // characters of "Bearer " and the rest is trimmed.
        val bearer = if (!header.isNullOrEmpty() && header.startsWith("Bearer ", ignoreCase = true)) {
            header.substring(7).trim()
        } else null
        // A non-empty bearer token decides the result on its own: if it is invalid, the query
        // token is not tried.
        if (!bearer.isNullOrEmpty()) return validateToken(bearer)
        // Fall back to a ?token= query parameter.
        val queryToken = session.parameters["token"]?.firstOrNull()
        return validateToken(queryToken)
    }

    /**
     * Sliding expiry: a live token gets a fresh 12-hour window on every check, so a panel in
     * steady use stays logged in. Example: a token issued at time T expires at T+12h; if it is
     * used at T+11h, it then expires at T+23h.
     */
    private fun validateToken(token: String?): Boolean {
        if (token.isNullOrBlank()) return false
        val expiresAt = sessions[token] ?: return false
        val now = System.currentTimeMillis()
        // A token whose expiry equals now still counts as live; only times strictly in the past
        // are rejected and removed.
        if (expiresAt < now) {
            sessions.remove(token)
            return false
        }
        sessions[token] = now + SESSION_TTL_MS
        return true
    }

    private fun purgeExpiredSessions() {
        val now = System.currentTimeMillis()
        // removeAll on the map's entry view deletes the matching entries in place. This is called
        // only from handleLogin.
        sessions.entries.removeAll { it.value < now }
    }

    // ---------- Endpoints ----------

    private fun handleStatus(): Response {
        // Both reads are capped at 3 seconds. On timeout, settings becomes null and the device id
        // becomes an empty string, so status still answers using fallbacks instead of failing.
        val settings = runBlocking { withTimeoutOrNull(3000L) { loadStatusSettings() } }
        val deviceId = runBlocking { withTimeoutOrNull(3000L) { readDeviceId() } }.orEmpty()
        val profileCount = localProfileStore.getProfiles().size
        // The pending count is read as the store's current value rather than awaited like the
        // settings.
        val pending = pendingAttendanceStore.pendingCount.value
        // A blank or unavailable device name is reported as the hardware model. A missing school
        // code or missing LAN IPv4 address is reported as an empty string.
        return jsonResponse(
            mapOf(
                "success" to true,
                "deviceName" to (settings?.deviceName?.takeIf { it.isNotBlank() } ?: Build.MODEL),
                "schoolCode" to (settings?.schoolCode ?: ""),
                "model" to Build.MODEL,
                "manufacturer" to Build.MANUFACTURER,
                "android" to Build.VERSION.RELEASE,
                "deviceId" to deviceId,
                "ip" to (LanAddress.getIpv4Address() ?: ""),
                "port" to panelPort,
                "profiles" to profileCount,
                "pendingAttendance" to pending,
                "serverTime" to System.currentTimeMillis()
            )
        )
    }

    private fun handleProfiles(): Response {
        // Image bytes are not included here. hasPhoto tells the page whether to ask
        // /api/profiles/photo, and it is true only when imagePath is set and that file exists at
        // this moment.
        val profiles = localProfileStore.getProfiles().map { profile ->
            mapOf(
                "empId" to profile.empId,
                "name" to profile.name,
                "personType" to profile.personType,
                "modelVersion" to profile.modelVersion,
                "registeredAt" to profile.registeredAt,
                "hasPhoto" to (profile.imagePath?.let { File(it).exists() } ?: false)
            )
        }
        return jsonResponse(
            mapOf(
                "success" to true,
                "count" to profiles.size,
                "profiles" to profiles
            )
        )
    }

    private fun handlePhoto(session: IHTTPSession): Response {
        // empId comes from the query string and is matched case-insensitively against the first
        // profile with that id, so "ab12" finds "AB12".
        val empId = session.parameters["empId"]?.firstOrNull()?.trim().orEmpty()
        if (empId.isEmpty()) return jsonError(Response.Status.BAD_REQUEST, "empId required")
        val profile = localProfileStore.getProfiles().firstOrNull { it.empId.equals(empId, ignoreCase = true) }
        val photo = profile?.imagePath?.let { File(it) }
        // An unknown empId, a profile without an imagePath, and a path whose file no longer exists
        // all give the same 404.
        if (photo == null || !photo.exists()) {
            return jsonError(Response.Status.NOT_FOUND, "No photo for this profile")
        }
        // The file is streamed with its byte length as the content length and the type image/jpeg.
        return newFixedLengthResponse(
            Response.Status.OK,
            "image/jpeg",
            FileInputStream(photo),
            photo.length()
        )
    }

    private fun handleDeleteProfile(session: IHTTPSession): Response {
        val body = readJsonBody(session) ?: return jsonError(Response.Status.BAD_REQUEST, "Invalid JSON body")
        // The trimmed empId goes straight to deleteProfile. An id the store does not find still
        // returns HTTP 200, with success false and a "not found" message.
        val empId = body.get("empId")?.takeIf { it.isJsonPrimitive }?.asString?.trim().orEmpty()
        if (empId.isEmpty()) return jsonError(Response.Status.BAD_REQUEST, "empId required")
        val removed = localProfileStore.deleteProfile(empId)
        return jsonResponse(
            mapOf(
                "success" to removed,
                "message" to if (removed) "Profile deleted" else "Profile not found"
            )
        )
    }

    private fun handleRenameProfile(session: IHTTPSession): Response {
        val body = readJsonBody(session) ?: return jsonError(Response.Status.BAD_REQUEST, "Invalid JSON body")
        val empId = body.get("empId")?.takeIf { it.isJsonPrimitive }?.asString?.trim().orEmpty()
        val name = body.get("name")?.takeIf { it.isJsonPrimitive }?.asString?.trim().orEmpty()
        if (empId.isEmpty() || name.isEmpty()) {
            return jsonError(Response.Status.BAD_REQUEST, "empId and name are required")
        }
        // The profile is found with a case-insensitive id match and saved as a copy that differs
        // only in name. Its stored empId casing and all other fields are kept.
        val profile = localProfileStore.getProfiles()
            .firstOrNull { it.empId.equals(empId, ignoreCase = true) }
            ?: return jsonError(Response.Status.NOT_FOUND, "Profile not found")
        // saveProfile's boolean becomes the success field; a false result is still sent with HTTP
        // 200.
        val updated = localProfileStore.saveProfile(profile.copy(name = name))
        return jsonResponse(
            mapOf(
                "success" to updated,
                "message" to if (updated) "Name updated" else "Could not update name"
            )
        )
    }

    private fun handleProfileSync(): Response {
        // Profile sync needs this device to be authenticated with a school id.
        val authSession = runBlocking { authRepository.authSession.first() }
        // The device must be signed in and have a non-blank school id. Otherwise the reply is 401
        // with a device-side message, even though the panel token itself passed.
        if (!authSession.isAuthenticated || authSession.schoolId.isBlank()) {
            return jsonError(
                Response.Status.UNAUTHORIZED,
                "This device is not signed in. Log in on the device first."
            )
        }
        // The sync may hold the request thread for up to 120 seconds. On timeout,
        // withTimeoutOrNull yields null and the reply is a 500.
        val result = runBlocking {
            withTimeoutOrNull(120000L) { syncProfiles(authSession) }
        } ?: return jsonError(Response.Status.INTERNAL_ERROR, "Profile sync timed out")
        // syncProfiles returns a Result. A failure becomes a 500 carrying its message, so by the
        // time getOrThrow runs the result is a success holding the count.
        val error = result.exceptionOrNull()
        if (error != null) {
            return jsonError(Response.Status.INTERNAL_ERROR, error.message ?: "Profile sync failed")
        }
        val count = result.getOrThrow()
        return jsonResponse(
            mapOf("success" to true, "synced" to count, "message" to "Synced $count profile(s)")
        )
    }

    private fun handlePendingAttendance(): Response {
        // Each queued record is flattened to the fields the page lists. emp_id, time and
        // school_code come from the stored request, and queuedAt is the record's creation time in
        // milliseconds.
        val records = pendingAttendanceStore.getAll().map { record ->
            mapOf(
                "personName" to record.personName,
                "empId" to record.request.emp_id,
                "time" to record.request.time,
                "schoolCode" to record.request.school_code,
                "queuedAt" to record.createdAtMs
            )
        }
        return jsonResponse(
            mapOf(
                "success" to true,
                "count" to records.size,
                "records" to records
            )
        )
    }

    private fun handleAttendanceSync(): Response {
        // Uses the same 120-second cap as profile sync. The store's return value is echoed
        // both as the synced count and in the message.
        val synced = runBlocking {
            withTimeoutOrNull(120000L) { syncAttendanceOnIo() }
        } ?: return jsonError(Response.Status.INTERNAL_ERROR, "Attendance sync timed out")
        return jsonResponse(
            mapOf("success" to true, "synced" to synced, "message" to "Synced $synced attendance record(s)")
        )
    }

    private fun handleEnrollmentStart(): Response {
        // Asks the device to open the on-device enrollment screen.
        application.triggerEnrollmentNavigation()
        // Success is returned as soon as the trigger call returns; the reply does not wait for or
        // confirm the screen on the device.
        return jsonResponse(
            mapOf("success" to true, "message" to "Enrollment screen opened on the device")
        )
    }

    // ---------- Settings ----------

    private fun handleSettingsGet(): Response {
        // A settings read that passes 3 seconds is a 500 here, because unlike status this endpoint
        // has no fallback for the full set of values.
        val settings = runBlocking { withTimeoutOrNull(3000L) { loadDeviceSettings() } }
            ?: return jsonError(Response.Status.INTERNAL_ERROR, "Could not read settings")
        // attendanceMode is sent as the enum name, the same form the attendance-mode endpoint
        // accepts.
        return jsonResponse(
            mapOf(
                "success" to true,
                "deviceName" to settings.deviceName,
                "attendanceMode" to settings.attendanceMode.name,
                "schoolCode" to settings.schoolCode,
                "selectedCameraId" to settings.selectedCameraId,
                "kioskModeEnabled" to settings.kioskModeEnabled,
                "uninstallProtectionEnabled" to settings.uninstallProtectionEnabled,
                "autoStartOnBoot" to settings.autoStartOnBoot,
                "voiceLanguage" to settings.voiceLanguage,
                "lowLightBoostEnabled" to settings.lowLightBoostEnabled
            )
        )
    }

    private fun handleSettingsDeviceName(session: IHTTPSession): Response {
        val body = readJsonBody(session) ?: return jsonError(Response.Status.BAD_REQUEST, "Invalid JSON body")
        val name = body.get("name")?.takeIf { it.isJsonPrimitive }?.asString?.trim().orEmpty()
        // The trimmed name must be non-empty. The update is awaited before success is returned.
        if (name.isEmpty()) return jsonError(Response.Status.BAD_REQUEST, "name required")
        runBlocking { settingsRepository.updateDeviceName(name) }
        return jsonResponse(mapOf("success" to true, "message" to "Device name updated"))
    }

    private fun handleSettingsAttendanceMode(session: IHTTPSession): Response {
        val body = readJsonBody(session) ?: return jsonError(Response.Status.BAD_REQUEST, "Invalid JSON body")
        // The mode is trimmed and upper-cased, so "student" matches STUDENT. A missing value
        // becomes an empty string, which valueOf rejects like any unknown name, giving 400.
        val raw = body.get("mode")?.takeIf { it.isJsonPrimitive }?.asString?.trim()?.uppercase()
        val mode = runCatching { AttendanceMode.valueOf(raw ?: "") }.getOrNull()
            ?: return jsonError(Response.Status.BAD_REQUEST, "mode must be STUDENT or STAFF")
        runBlocking { settingsRepository.updateAttendanceMode(mode) }
        return jsonResponse(mapOf("success" to true, "message" to "Attendance mode updated"))
    }

    private fun handleSettingsSchoolCode(session: IHTTPSession): Response {
        val body = readJsonBody(session) ?: return jsonError(Response.Status.BAD_REQUEST, "Invalid JSON body")
        val code = body.get("schoolCode")?.takeIf { it.isJsonPrimitive }?.asString?.trim().orEmpty()
        // The trimmed code is stored as given; an empty code is refused.
        if (code.isEmpty()) return jsonError(Response.Status.BAD_REQUEST, "schoolCode required")
        runBlocking { settingsRepository.updateSchoolCode(code) }
        return jsonResponse(mapOf("success" to true, "message" to "School code updated"))
    }

    private fun handleSettingsCamera(session: IHTTPSession): Response {
        val body = readJsonBody(session) ?: return jsonError(Response.Status.BAD_REQUEST, "Invalid JSON body")
        val cameraId = body.get("cameraId")?.takeIf { it.isJsonPrimitive }?.asString?.trim().orEmpty()
        // Camera ids are kept as strings, trimmed, and must be non-empty.
        if (cameraId.isEmpty()) return jsonError(Response.Status.BAD_REQUEST, "cameraId required")
        runBlocking { settingsRepository.updateCameraId(cameraId) }
        return jsonResponse(mapOf("success" to true, "message" to "Camera updated"))
    }

    private fun handleSettingsKiosk(session: IHTTPSession): Response {
        val body = readJsonBody(session) ?: return jsonError(Response.Status.BAD_REQUEST, "Invalid JSON body")
        // A missing or non-primitive enabled field is read as false, so an empty object turns
        // kiosk mode off. Gson's asBoolean parses text, so "true" gives true while "yes" or 1
        // gives false.
        val enabled = body.get("enabled")?.takeIf { it.isJsonPrimitive }?.asBoolean ?: false
        runBlocking { settingsRepository.updateKioskMode(enabled) }
        return jsonResponse(mapOf("success" to true, "message" to "Kiosk mode updated"))
    }

    private fun handleSettingsUninstall(session: IHTTPSession): Response {
        val body = readJsonBody(session) ?: return jsonError(Response.Status.BAD_REQUEST, "Invalid JSON body")
        // Read the same way as kiosk mode: an absent enabled field disables uninstall protection.
        val enabled = body.get("enabled")?.takeIf { it.isJsonPrimitive }?.asBoolean ?: false
        runBlocking { settingsRepository.updateUninstallProtection(enabled) }
        return jsonResponse(mapOf("success" to true, "message" to "Uninstall protection updated"))
    }

    private fun handleSettingsAutoStart(session: IHTTPSession): Response {
        val body = readJsonBody(session) ?: return jsonError(Response.Status.BAD_REQUEST, "Invalid JSON body")
        // An absent or unparseable enabled field turns auto-start off.
        val enabled = body.get("enabled")?.takeIf { it.isJsonPrimitive }?.asBoolean ?: false
        runBlocking { settingsRepository.updateAutoStartOnBoot(enabled) }
        return jsonResponse(mapOf("success" to true, "message" to "Auto-start updated"))
    }

    private fun handleSettingsVoiceLanguage(session: IHTTPSession): Response {
        val body = readJsonBody(session) ?: return jsonError(Response.Status.BAD_REQUEST, "Invalid JSON body")
        val language = body.get("language")?.takeIf { it.isJsonPrimitive }?.asString?.trim().orEmpty()
        // The language is passed on as trimmed text; its format is not checked here.
        if (language.isEmpty()) return jsonError(Response.Status.BAD_REQUEST, "language required")
        runBlocking { settingsRepository.updateVoiceLanguage(language) }
        return jsonResponse(mapOf("success" to true, "message" to "Voice language updated"))
    }

    private fun handleSettingsLowLight(session: IHTTPSession): Response {
        val body = readJsonBody(session) ?: return jsonError(Response.Status.BAD_REQUEST, "Invalid JSON body")
        // Same boolean reading as the other toggles, so an absent field switches the low-light
        // boost off.
        val enabled = body.get("enabled")?.takeIf { it.isJsonPrimitive }?.asBoolean ?: false
        runBlocking { settingsRepository.updateLowLightBoost(enabled) }
        return jsonResponse(mapOf("success" to true, "message" to "Low-light boost updated"))
    }

    private fun handleChangePin(session: IHTTPSession): Response {
        val body = readJsonBody(session) ?: return jsonError(Response.Status.BAD_REQUEST, "Invalid JSON body")
        val oldPin = body.get("oldPin")?.takeIf { it.isJsonPrimitive }?.asString?.trim().orEmpty()
        val newPin = body.get("newPin")?.takeIf { it.isJsonPrimitive }?.asString?.trim().orEmpty()
        if (oldPin.isEmpty() || newPin.isEmpty()) {
            return jsonError(Response.Status.BAD_REQUEST, "oldPin and newPin required")
        }
        // Only the trimmed length is checked, so "123" is refused and "1234" passes.
        if (newPin.length < 4) return jsonError(Response.Status.BAD_REQUEST, "New PIN must be at least 4 digits")
        // The same throttle and 2-second minimum wait as login guard the old-PIN check.
        if (adminPinService.isThrottled) {
            val wait = adminPinService.getRemainingLockoutSeconds().coerceAtLeast(2)
            return jsonError(Response.Status.UNAUTHORIZED, "Too many attempts. Try again in ${wait}s.")
        }
        val ok = runBlocking { adminPinService.verifyPin(oldPin) }
        if (!ok) return jsonError(Response.Status.UNAUTHORIZED, "Current PIN is incorrect")
        // The new PIN is stored only after the old one verifies. Existing panel tokens stay valid
        // because the session map is not touched.
        runBlocking { adminPinService.updatePin(newPin) }
        return jsonResponse(mapOf("success" to true, "message" to "Admin PIN updated"))
    }

    private fun handleLogout(): Response {
        // Logs the device out and drops all panel sessions.
        runBlocking { authRepository.logout() }
        // Clearing the map ends every browser's panel session, not only the caller's, so every
        // open panel has to log in again.
        sessions.clear()
        return jsonResponse(mapOf("success" to true, "message" to "Logged out"))
    }

    // ---------- Helpers ----------

    private fun readJsonBody(session: IHTTPSession): JsonObject? {
        return try {
            val bodyMap = HashMap<String, String>()
            // parseBody must run before the body can be read. For a raw JSON POST, NanoHTTPD puts
            // the text under the postData key, and a missing key returns null.
            session.parseBody(bodyMap)
            val raw = bodyMap["postData"] ?: return null
            val element = JsonParser.parseString(raw)
            // Arrays, primitives and parse errors all become null, which every caller answers with
            // 400 "Invalid JSON body".
            if (element.isJsonObject) element.asJsonObject else null
        } catch (e: Exception) {
            null
        }
    }

    private fun jsonResponse(payload: Any): Response {
        // Gson serialises the maps the handlers build. The body is sent as UTF-8 bytes with an
        // exact content length.
        val json = gson.toJson(payload)
        val bytes = json.toByteArray(Charsets.UTF_8)
        val response = newFixedLengthResponse(
            Response.Status.OK,
            "application/json; charset=utf-8",
            ByteArrayInputStream(bytes),
            bytes.size.toLong()
        )
        // no-store keeps the browser from caching replies that carry tokens or live device state.
        response.addHeader("Cache-Control", "no-store")
        return response
    }

    private fun jsonError(status: Response.Status, message: String): Response {
        // Every error has the same {success:false, message} shape, so callers can read message
        // whatever the status code.
        val json = gson.toJson(mapOf("success" to false, "message" to message))
        val bytes = json.toByteArray(Charsets.UTF_8)
        val response = newFixedLengthResponse(
            status,
            "application/json; charset=utf-8",
            ByteArrayInputStream(bytes),
            bytes.size.toLong()
        )
        response.addHeader("Cache-Control", "no-store")
        return response
    }

    private fun htmlResponse(): Response {
        val bytes = html.toByteArray(Charsets.UTF_8)
        val response = newFixedLengthResponse(
            Response.Status.OK,
            "text/html; charset=utf-8",
            ByteArrayInputStream(bytes),
            bytes.size.toLong()
        )
        response.addHeader("Cache-Control", "no-store")
        // DENY stops other sites from framing the panel. The policy lets the page load resources
        // only from this server, permits its inline scripts and styles, and allows data: images.
        response.addHeader("X-Frame-Options", "DENY")
        response.addHeader(
            "Content-Security-Policy",
            "default-src 'self'; img-src 'self' data:; style-src 'self' 'unsafe-inline'; script-src 'self' 'unsafe-inline'"
        )
        return response
    }

    companion object {
        /**
         * Used when no port is passed to the constructor.
         */
        const val DEFAULT_PORT = 8080
        /**
         * 12 × 60 × 60 × 1000 = 43,200,000 ms. It is applied both at login and on each successful
         * token check.
         */
        private const val SESSION_TTL_MS = 12L * 60 * 60 * 1000 // 12 hours
    }
}
