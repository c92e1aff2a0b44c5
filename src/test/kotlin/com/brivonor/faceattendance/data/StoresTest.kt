/*
 * Exercises the on-device stores over the shared Robolectric application: the pending attendance
 * queue, the face-profile store and the admin PIN service. The queue test writes through one
 * instance and reads back through a fresh one, so counts and names prove what reached storage,
 * then checks that a failed sync keeps every entry. The profile tests cover validation, growth of
 * extra embeddings, the rule for merging server profiles, cosine and distance matching, and
 * protection of a file that no longer parses. The PIN test checks the two-second throttle that
 * follows each attempt.
 */
package com.brivonor.faceattendance.data

import com.brivonor.faceattendance.TestSupport
import com.brivonor.faceattendance.data.local.LocalProfileStore
import com.brivonor.faceattendance.data.local.LocalProfileStoreImpl
import com.brivonor.faceattendance.data.local.PendingAttendanceStoreImpl
import com.brivonor.faceattendance.data.model.AttendanceSubmitRequest
import com.brivonor.faceattendance.data.repository.AdminPinServiceImpl
import com.brivonor.faceattendance.domain.model.EmployeeProfile
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The offline attendance queue, the face profiles on the device and the PIN throttle. */
@RunWith(RobolectricTestRunner::class)
class StoresTest {
    /**
     * Every store below is built over this one context, so files written under its filesDir are
     * visible to the later instances.
     */
    private val app = TestSupport.app

    /**
     * Only the id and the time vary, so two requests differ in nothing but what a test changes.
     */
    private fun request(id: String, time: String = "2026-12-16 09:00") = AttendanceSubmitRequest(id, "SC1", time, 12.9, 77.6)

    @Test fun queuedAttendanceSurvivesARestartSkipsDuplicatesAndStaysWhenTheServerIsDown() {
        val queue = PendingAttendanceStoreImpl(app)
        assertTrue(queue.enqueue(request("A1"), "Asha"))
        // The second identical enqueue still returns true, yet the restarted count of 2 shows it
        // was not stored twice; the same id at another time is a separate entry.
        assertTrue(queue.enqueue(request("A1"), "Asha"))
        queue.enqueue(request("A1", "2026-12-17 09:00"), "Asha")
        // A fresh instance has no memory of the first, so pendingCount comes from what was
        // persisted.
        val restarted = PendingAttendanceStoreImpl(app)
        assertEquals(2, restarted.pendingCount.value)
        assertEquals("Asha", restarted.getAll().first().personName)

        // Starting then shutting down the server leaves an address that refuses connections, so
        // syncPending reports 0 sent and both entries stay queued.
        val down = MockWebServer().apply { start(); shutdown() }
        assertEquals(0, runBlocking { restarted.syncPending(TestSupport.api(down)) })
        assertEquals(2, restarted.getAll().size)
    }

    /**
     * The embedding comes from the varargs; the default name is "Person " plus the id, and extras
     * are absent unless given.
     */
    private fun profile(id: String, vararg embedding: Float, name: String = "Person $id", extras: List<List<Float>>? = null) =
        EmployeeProfile(id, name, embedding.toList(), null, "MobileFaceNet_V1", "student", 0L, extras)

    @Test fun profilesPersistAndGatherUpToFourDistinctExtras() {
        val store = LocalProfileStoreImpl(app)
        assertTrue(store.saveProfile(profile("E1", 1f, 0f, 0f, 0f)))
        // A blank id is rejected, and so is an all-zero embedding on the next line.
        assertFalse(store.saveProfile(profile(" ", 1f, 0f, 0f, 0f)))
        assertFalse(store.saveProfile(profile("E2", 0f, 0f, 0f, 0f)))
        store.saveProfile(profile("e1", 0.99f, 0.05f, 0f, 0f, name = ""))  // near-duplicate angle
        listOf(floatArrayOf(0f, 1f, 0f, 0f), floatArrayOf(0f, 0f, 1f, 0f), floatArrayOf(0f, 0f, 0f, 1f),
            floatArrayOf(0.5f, 0.5f, 0.5f, -0.5f), floatArrayOf(-0.5f, 0.5f, 0.5f, 0.5f))
            .forEach { store.saveProfile(profile("E1", *it)) }
        // Read back through a new instance, so the single profile is the one on disk: the
        // lower-case "e1" save and the five later saves all landed on E1.
        val saved = LocalProfileStoreImpl(app).getProfiles().single()
        assertEquals("E1", saved.empId)
        assertEquals("Person E1", saved.name)
        // The primary embedding stays the first one saved; later vectors can only become extras.
        assertEquals(listOf(1f, 0f, 0f, 0f), saved.embedding)
        assertEquals(4, saved.extraEmbeddings!!.size)
        // Five distinct directions were offered, but the cap of four keeps the last one listed
        // out.
        assertFalse(saved.extraEmbeddings!!.contains(listOf(-0.5f, 0.5f, 0.5f, 0.5f)))

        // A file cut short (an interrupted write) is kept: the save fails instead of replacing it.
        val file = java.io.File(app.filesDir, "employee_profiles.json")
        // Dropping the last 20 characters leaves text that does not parse; the next save fails and
        // the file stays byte for byte as it was.
        file.writeText(file.readText().dropLast(20))
        val cut = file.readText()
        assertFalse(store.saveProfile(profile("E9", 1f, 0f, 0f, 0f)))
        assertEquals(cut, file.readText())
    }

    @Test fun serverProfilesMergeByTheNameRuleAndInvalidOnesAreSkipped() {
        val store = LocalProfileStoreImpl(app)
        store.saveProfile(profile("E1", 1f, 0f, name = "Asha"))
        val merged = store.mergeServerProfiles(listOf(
            profile(" e1 ", 0f, 1f, name = "E1"),               // name repeats the id: the stored name stays
            profile("E2", 0.6f, 0.8f, name = "E2", extras = listOf(listOf(1f, 0f))),
            profile("E3", 0.8f, 0.6f, name = "  Ravi "),
            profile("E4", 0f, 0f), profile("", 1f, 0f)
        ))
        // Three of the five server profiles are taken; E4's all-zero vector and the blank id are
        // skipped.
        assertEquals(3, merged)
        val byId = store.getProfiles().associateBy { it.empId }
        // The trimmed server id " e1 " lands on the stored E1 and its key becomes "e1"; the server
        // name equals the id, so "Asha" is kept, while the embedding is replaced by the server's.
        assertEquals("Asha", byId.getValue("e1").name)
        assertEquals(listOf(0f, 1f), byId.getValue("e1").embedding)
        assertEquals(listOf(listOf(0f, 1f)), byId.getValue("e1").extraEmbeddings)
        assertEquals("E2", byId.getValue("E2").name)
        // E2's server extra [1, 0] is not kept, so E2 has no extras at all.
        assertNull(byId.getValue("E2").extraEmbeddings)
        assertEquals("Ravi", byId.getValue("E3").name)
        assertEquals(setOf("e1", "E2", "E3"), byId.keys)
    }

    @Test fun theBestMatchAboveBothThresholdsIsFoundOthersAreRefused() {
        val store = LocalProfileStoreImpl(app)
        store.saveProfile(profile("E1", 1f, 0f, 0f))
        store.saveProfile(profile("E2", 0f, 1f, 0f, extras = listOf(listOf(0.7f, 0.7f, 0f))))
        // The probe has cosine 0.8 with E2's primary and 0.6 with E1, but (0.98 / (1.0 × 0.99)) ≈
        // 0.99 with E2's extra, so E2 wins through the extra.
        assertEquals("E2", store.findMatchingProfile(floatArrayOf(0.6f, 0.8f, 0f))?.empId)
        // The probe's norm is about 0.9975, giving cosine ≈ 0.95 with E1 and only 0.05 with E2.
        assertEquals("E1", store.findMatchingProfile(floatArrayOf(0.95f, 0.05f, 0.3f))?.empId)
        // Cosine is about 0.29 with E1, 0 with E2 and 0.20 with E2's extra, all too low.
        assertNull(store.findMatchingProfile(floatArrayOf(0.3f, 0f, 1f)))
        // A two-value probe against three-value profiles matches nothing.
        assertNull(store.findMatchingProfile(floatArrayOf(1f, 0f)))
        // Raising the threshold to 0.995 rejects even the 0.99 match found above.
        assertNull(store.findMatchingProfile(floatArrayOf(0.6f, 0.8f, 0f), threshold = 0.995f))
        // For unit vectors d² = 2 − 2·cos; with cos ≈ 0.287, d ≈ 1.19, which lies beyond the
        // distance limit.
        assertTrue(LocalProfileStore.MAX_EUCLIDEAN_DISTANCE < LocalProfileStoreImpl.l2NormalizedEuclideanDistance(floatArrayOf(1f, 0f, 0f), listOf(0.3f, 0f, 1f)))
    }

    @Test fun thePinIsThrottledForTwoSecondsAfterEachAttempt() {
        val pins = AdminPinServiceImpl(app)
        assertFalse(pins.isThrottled)
        assertEquals(0L, pins.getRemainingLockoutSeconds())
        // A wrong PIN fails, and the attempt alone starts the throttle.
        assertFalse(runBlocking { pins.verifyPin("1234") })
        assertTrue(pins.isThrottled)
        assertEquals(2L, pins.getRemainingLockoutSeconds())
        // Sleeping 2.1 s outlasts the two-second window, so the next attempt is allowed and "0000"
        // verifies.
        Thread.sleep(2100)
        assertFalse(pins.isThrottled)
        assertTrue(runBlocking { pins.verifyPin("0000") })
    }
}
