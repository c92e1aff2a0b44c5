/*
 * Turns a face bitmap into an L2-normalised 128-value embedding using a TensorFlow Lite model
 * loaded from the app's assets. The interpreter is created lazily on first use: it tries a GPU
 * delegate and falls back to a plain CPU interpreter if the model cannot be built with it. Any
 * loading error is printed and leaves interpreter null, which generateEmbedding reports as a
 * failure. Each embedding resizes the bitmap to 112x112, packs it as normalised floats, runs
 * inference and normalises the output, and close releases the interpreter and delegate.
 */
package com.brivonor.faceattendance.data.ml

import android.content.Context
import android.graphics.Bitmap
import com.brivonor.faceattendance.domain.model.FaceEmbedding
import com.brivonor.faceattendance.domain.service.FaceEmbeddingService
import com.brivonor.faceattendance.utils.FaceNetUtils
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.tensorflow.lite.Interpreter
import org.tensorflow.lite.gpu.GpuDelegate

class MobileFaceNetService(private val context: Context) : FaceEmbeddingService {

    /**
     * Stays null until initialisation succeeds. Once it is non-null, initializeInterpreter returns
     * at once.
     */
    private var interpreter: Interpreter? = null
    private var gpuDelegate: GpuDelegate? = null

    // Model parameters
    private val MODEL_FILE = "mobilefacenet.tflite"
    // MobileFaceNet input size is 112x112
    private val INPUT_IMAGE_SIZE = 112
    // MobileFaceNet embedding size is 128
    private val EMBEDDING_SIZE = 128

    private suspend fun initializeInterpreter() {
        if (interpreter != null) return
        
        withContext(Dispatchers.IO) {
            try {
                val options = Interpreter.Options()
                // Try to use GPU delegate for performance
                try {
                    // If the delegate cannot be constructed, gpuDelegate stays null and the
                    // options carry no delegate.
                    val delegate = GpuDelegate()
                    gpuDelegate = delegate
                    options.addDelegate(delegate)
                } catch (e: Exception) {
                    // Ignore if GPU delegate is not available
                }
                
                val tfliteModel = loadModelFile(context, MODEL_FILE)
                interpreter = try {
                    Interpreter(tfliteModel, options)
                } catch (e: Exception) {
                    // The delegate could not be applied to the model: release it and run on the
                    // CPU.
                    if (gpuDelegate == null) throw e
                    gpuDelegate?.close()
                    gpuDelegate = null
                    // A fresh Options is used here so the released delegate is not attached again.
                    Interpreter(tfliteModel, Interpreter.Options())
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun loadModelFile(context: Context, modelFile: String): MappedByteBuffer {
        val fileDescriptor = context.assets.openFd(modelFile)
        val inputStream = FileInputStream(fileDescriptor.fileDescriptor)
        val fileChannel = inputStream.channel
        val startOffset = fileDescriptor.startOffset
        val declaredLength = fileDescriptor.declaredLength
        // The asset sits inside the APK, so only its region from startOffset is mapped. openFd
        // requires the asset to be stored uncompressed. The mapping outlives the closed descriptor.
        return fileDescriptor.use {
            inputStream.use { fileChannel.map(FileChannel.MapMode.READ_ONLY, startOffset, declaredLength) }
        }
    }

    override suspend fun generateEmbedding(bitmap: Bitmap): Result<FaceEmbedding> {
        return withContext(Dispatchers.Default) {
            try {
                // Ensure interpreter is initialized
                initializeInterpreter()
                // A failed load becomes a failed Result rather than an exception.
                val interpreterInstance = interpreter ?: return@withContext Result.failure(Exception("Interpreter not initialized"))

                // 1. Preprocess: Resize to 112x112
                val resized = Bitmap.createScaledBitmap(bitmap, INPUT_IMAGE_SIZE, INPUT_IMAGE_SIZE, true)

                // 2. Convert to ByteBuffer (Normalize to [-1, 1])
                val inputBuffer = convertBitmapToByteBuffer(resized)

                // 3. Run Inference
                val output = Array(1) { FloatArray(EMBEDDING_SIZE) }
                // The input buffer holds 112*112*3 floats in pixel order, and the output array
                // receives one row of EMBEDDING_SIZE values.
                interpreterInstance.run(inputBuffer, output)

                // 4. L2 Normalize the embedding
                val embeddingArray = FaceNetUtils.l2Normalize(output[0])

                Result.success(FaceEmbedding(
                    embedding = embeddingArray,
                    modelVersion = modelVersion,
                    dimension = EMBEDDING_SIZE
                ))
            } catch (e: Exception) {
                // Errors from resizing or inference are returned as a failed Result instead of
                // propagating to the caller.
                Result.failure(e)
            }
        }
    }

    private fun convertBitmapToByteBuffer(bitmap: Bitmap): ByteBuffer {
        // Standard FaceNet/MobileFaceNet normalization:
        // args: input_mean = 127.5, input_std = 128.0
        // value = (pixel - 127.5) / 128.0
        
        val byteBuffer = ByteBuffer.allocateDirect(4 * INPUT_IMAGE_SIZE * INPUT_IMAGE_SIZE * 3)
        byteBuffer.order(ByteOrder.nativeOrder())

        val intValues = IntArray(INPUT_IMAGE_SIZE * INPUT_IMAGE_SIZE)
        // Reads pixels row by row. The 112*112 array fits only because generateEmbedding passes
        // the resized bitmap.
        bitmap.getPixels(intValues, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)

        var pixel = 0
        for (i in 0 until INPUT_IMAGE_SIZE * INPUT_IMAGE_SIZE) {
            val valPixel = intValues[pixel++]

            // Extract RGB
            val r = (valPixel shr 16 and 0xFF).toFloat()
            val g = (valPixel shr 8 and 0xFF).toFloat()
            val b = (valPixel and 0xFF).toFloat()

            // Normalize: (x - 127.5) / 128.0
            byteBuffer.putFloat((r - 127.5f) / 128.0f)
            byteBuffer.putFloat((g - 127.5f) / 128.0f)
            byteBuffer.putFloat((b - 127.5f) / 128.0f)
        }

        return byteBuffer
    }

    override val modelVersion: String get() = "MobileFaceNet_V1"

    override val embeddingDimension: Int get() = EMBEDDING_SIZE
    
    fun close() {
        // The interpreter is closed before the delegate it runs on.
        interpreter?.close()
        gpuDelegate?.close()
    }

}
