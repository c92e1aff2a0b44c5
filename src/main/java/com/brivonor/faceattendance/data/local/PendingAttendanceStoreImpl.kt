/*
 * Keeps pending attendance submissions as one Gson-encoded JSON array in a file under the app's
 * files directory. Every operation rereads the whole file through getAll, and each write rewrites
 * it and then updates pendingCount with the new size. syncPending posts records one at a time,
 * collects the ids to drop, and removes them in a single pass.
 */
package com.brivonor.faceattendance.data.local

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.brivonor.faceattendance.data.api.ApiService
import com.brivonor.faceattendance.data.model.AttendanceSubmitRequest
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class PendingAttendanceStoreImpl(context: Context) : PendingAttendanceStore {

    private val gson = Gson()
    private val queueFile = File(context.filesDir, "pending_attendance.json")
    private val _pendingCount = MutableStateFlow(0)
    override val pendingCount: StateFlow<Int> = _pendingCount.asStateFlow()
    /** Set by getAll when the file cannot be read or parsed, so no write replaces the queue. */
    private var lastReadFailed = false

    /**
     * Seeds the count from the records already on disk, so the flow is correct before any enqueue
     * or sync.
     */
    init {
        _pendingCount.value = getAll().size
    }

    @Synchronized
    override fun enqueue(request: AttendanceSubmitRequest, personName: String): Boolean {
        return try {
            val current = getAll().toMutableList()
            check(!lastReadFailed) { "Queued attendance cannot be read" }

            // A record with the same emp_id and time counts as already queued, so it is skipped,
            // but the call still returns true.
            val duplicate = current.any {
                it.request.emp_id == request.emp_id && it.request.time == request.time
            }

            if (!duplicate) {
                current.add(
                    PendingAttendanceRecord(
                        personName = personName,
                        request = request
                    )
                )
                queueFile.writeText(gson.toJson(current))
                _pendingCount.value = current.size
            }

            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    @Synchronized
    override fun getAll(): List<PendingAttendanceRecord> {
        lastReadFailed = false
        return try {
            if (!queueFile.exists()) return emptyList()
            val text = queueFile.readText()
            if (text.isBlank()) return emptyList()

            val type = object : TypeToken<List<PendingAttendanceRecord>>() {}.type
            // A file that fails to parse, or parses to JSON null, yields an empty list instead of
            // an error; a failure also sets lastReadFailed.
            gson.fromJson<List<PendingAttendanceRecord>>(text, type) ?: emptyList()
        } catch (e: Exception) {
            e.printStackTrace()
            lastReadFailed = true
            emptyList()
        }
    }

    @Synchronized
    private fun removeByIds(ids: Set<String>) {
        if (ids.isEmpty()) return
        try {
            val updated = getAll().filterNot { it.id in ids }
            check(!lastReadFailed) { "Queued attendance cannot be read" }
            queueFile.writeText(gson.toJson(updated))
            _pendingCount.value = updated.size
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override suspend fun syncPending(apiService: ApiService): Int {
        val pending = getAll()
        if (pending.isEmpty()) return 0

        val ids = mutableSetOf<String>()

        for (item in pending) {
            try {
                val response = apiService.submitAttendance(item.request)

                when {
                    response.isSuccessful -> {
                        ids.add(item.id)
                    }

                    // Client errors are removed from the queue as well
                    response.code() in 400..499 -> {
                        ids.add(item.id)
                    }

                    else -> {
                    }
                }
            } catch (e: CancellationException) {
                // Records the server already took leave the queue before the cancellation goes on.
                removeByIds(ids)
                throw e
            } catch (_: Exception) {
            }
        }

        removeByIds(ids)
        // Returns how many records were dropped, counting rejected ones as well as accepted ones.
        return ids.size
    }
}
