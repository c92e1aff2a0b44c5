/*
 * Checks the face embedding service that the Application exposes: MobileFaceNetService, which
 * produces 128 floats tagged MobileFaceNet_V1. face() renders a 160x160 face for a person number
 * through CameraFrames, optionally shifted or turned. Each embedding must have unit length, and
 * the same picture must give the same vector. LocalProfileStoreImpl.findBestMatch must accept a
 * moved, turned face of the same person and find no match for another person. A
 * TFLiteFaceEmbeddingService whose model file cannot load must report it and return a failed
 * Result.
 */
package com.brivonor.faceattendance

import androidx.test.core.app.ApplicationProvider
import com.brivonor.faceattendance.data.local.LocalProfileStoreImpl
import com.brivonor.faceattendance.data.ml.MobileFaceNetService
import com.brivonor.faceattendance.data.ml.TFLiteFaceEmbeddingService
import com.brivonor.faceattendance.domain.model.EmployeeProfile
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import standin.camera.CameraFrames
import kotlin.math.sqrt

/** The Application's embedding service, as BrivoNorApplication picks it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FaceEmbeddingTest {
    private val app: BrivoNorApplication = ApplicationProvider.getApplicationContext()

    private fun face(person: Int, x: Float = 0.5f, turn: Float = 0f) = CameraFrames.bitmap(
        CameraFrames.drawFace(CameraFrames.blank(160, 160), 160, 160, x, 0.5f, 0.5f, turn, person), 160, 160
    )

    @Test fun withoutArcFaceTheAppUsesMobileFaceNet() {
        assertTrue(app.faceEmbeddingService is MobileFaceNetService)
        assertEquals(128, app.faceEmbeddingService.embeddingDimension)
    }

    @Test fun embeddingsAreNormalisedStableAndTellFacesApart() = runBlocking {
        val service = app.faceEmbeddingService
        val first = service.generateEmbedding(face(1)).getOrThrow()
        val again = service.generateEmbedding(face(1)).getOrThrow()
        assertEquals(128, first.embedding.size)
        assertEquals("MobileFaceNet_V1", first.modelVersion)
        // This is the Euclidean norm of the vector; a normalised embedding gives 1.0 within 1e-4.
        assertEquals(1.0, sqrt(first.embedding.sumOf { (it * it).toDouble() }), 1e-4)
        assertTrue(first.embedding.contentEquals(again.embedding))
        val profile = listOf(EmployeeProfile("S001", "First", first.embedding.toList()))
        val sameLater = service.generateEmbedding(face(1, x = 0.45f, turn = 1f)).getOrThrow()
        val other = service.generateEmbedding(face(7)).getOrThrow()
        // Person 1, moved from x 0.5 to 0.45 and turned, must still match S001. Person 7 must give
        // no match at all, so the call returns null.
        assertEquals("S001", LocalProfileStoreImpl.findBestMatch(profile, sameLater.embedding)?.empId)
        assertNull(LocalProfileStoreImpl.findBestMatch(profile, other.embedding))
    }

    @Test fun aModelThatCannotLoadGivesAFailure() = runBlocking {
        val missing = TFLiteFaceEmbeddingService(app, "arcface.tflite", 112, 512)
        // The model file cannot be loaded here, as isLoaded shows, so generateEmbedding must
        // return a failed Result instead of throwing.
        assertFalse(missing.isLoaded)
        assertTrue(missing.generateEmbedding(face(1)).isFailure)
    }
}
