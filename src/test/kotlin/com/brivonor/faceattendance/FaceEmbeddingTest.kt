package com.brivonor.faceattendance

import androidx.test.core.app.ApplicationProvider
import com.brivonor.faceattendance.data.ml.MobileFaceNetService
import com.brivonor.faceattendance.data.ml.TFLiteFaceEmbeddingService
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import standin.camera.CameraFrames
import kotlin.math.sqrt

/** Job 11: the Application's embedding service, as BrivoNorApplication picks it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FaceEmbeddingTest {
    private val app: BrivoNorApplication = ApplicationProvider.getApplicationContext()

    private fun face(person: Int) = CameraFrames.bitmap(
        CameraFrames.drawFace(CameraFrames.blank(160, 160), 160, 160, 0.5f, 0.5f, 0.5f, 0f, person), 160, 160
    )

    @Test fun withoutArcFaceTheAppUsesMobileFaceNet() {
        assertTrue(app.faceEmbeddingService is MobileFaceNetService)
        assertEquals(128, app.faceEmbeddingService.embeddingDimension)
    }

    @Test fun embeddingsAreNormalisedStableAndTellFacesApart() = runBlocking {
        val service = app.faceEmbeddingService
        val first = service.generateEmbedding(face(1)).getOrThrow()
        val again = service.generateEmbedding(face(1)).getOrThrow()
        val other = service.generateEmbedding(face(2)).getOrThrow()
        assertEquals(128, first.embedding.size)
        assertEquals("MobileFaceNet_V1", first.modelVersion)
        assertEquals(1.0, sqrt(first.embedding.sumOf { (it * it).toDouble() }), 1e-4)
        assertTrue(first.embedding.contentEquals(again.embedding))
        assertFalse(first.embedding.contentEquals(other.embedding))
        val cosine = first.embedding.indices.sumOf { (first.embedding[it] * other.embedding[it]).toDouble() }
        assertTrue("different faces give different directions: $cosine", cosine < 0.99)
    }

    @Test fun aModelThatCannotLoadGivesAFailure() = runBlocking {
        val missing = TFLiteFaceEmbeddingService(app, "arcface.tflite", 112, 512)
        assertFalse(missing.isLoaded)
        assertTrue(missing.generateEmbedding(face(1)).isFailure)
    }
}
