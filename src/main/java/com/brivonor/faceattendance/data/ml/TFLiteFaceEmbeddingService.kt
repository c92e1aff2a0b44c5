/*
 * Turns a face bitmap into an L2-normalized float embedding by running a TensorFlow Lite model
 * read from the app's assets. The constructor calls initializeInterpreter once; it memory-maps the
 * asset and builds the Interpreter, trying the GPU delegate before falling back to CPU. If loading
 * fails, interpreter stays null, which isLoaded reports and generateEmbedding returns as a failure
 * Result. generateEmbedding scales the bitmap, packs normalized RGB floats into a direct buffer,
 * runs inference and L2-normalizes the output. close releases the interpreter and delegate but
 * does not clear the fields, so isLoaded still reads true afterwards.
 */
package com.brivonor.faceattendance.data.ml

import android.content.Context
import android.graphics.Bitmap
import com.brivonor.faceattendance.domain.model.FaceEmbedding
import com.brivonor.faceattendance.domain.service.FaceEmbeddingService
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.FileChannel
import kotlin.math.sqrt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.tensorflow.lite.Interpreter
import org.tensorflow.lite.gpu.GpuDelegate

/**
 * Real implementation of FaceEmbeddingService using TensorFlow Lite.
 *
 * Supports any TFLite face-recognition model by taking the model configuration (asset
 * name, input size, embedding length, normalization scheme) at construction time.
 * The model is expected to use the standard
 *   input  [1, inputSize, inputSize, 3] float32
 *   output [1, embeddingSize]           float32
 * tensor layout.
 *
 * Models are loaded via memory-mapped I/O and use GpuDelegate when available (with
 * a silent CPU fallback), then L2-normalized to the fixed [embeddingSize] output.
 * All inference runs on [Dispatchers.Default].
 *
 * @see FaceEmbeddingService for the domain contract.
 */
class TFLiteFaceEmbeddingService(
    private val context: Context,
    private val modelFileName: String,
    private val inputSize: Int,
    private val embeddingSize: Int,
    private val normalization: String = "minus127.5_div127.5",
    private val modelVersionName: String = modelFileName.removeSuffix(".tflite")
) : FaceEmbeddingService {
    /**
     * Null when loading failed; generateEmbedding reads it once into a local value before using
     * it.
     */
    private var interpreter: Interpreter? = null
    /**
     * Kept only so close can release it; null when GPU setup threw.
     */
    private var gpuDelegate: GpuDelegate? = null

    /**
     * Runs after the constructor properties are assigned, so context and modelFileName are already
     * set here.
     */
    init {
        // Load model upon initialization
        initializeInterpreter()
    }

    /**
     * Loads TFLite model via memory-mapped I/O and attempts GpuDelegate first; silently falls back to CPU.
     */
    private fun initializeInterpreter() {
        try {
            // 1. Memory-map the model file
            val assetFileDescriptor = context.assets.openFd(modelFileName)
            // The descriptor covers the whole package file, so the model bytes start at
            // startOffset rather than at zero.
            val inputStream = FileInputStream(assetFileDescriptor.fileDescriptor)
            val fileChannel = inputStream.channel

            val startOffset = assetFileDescriptor.startOffset
            val declaredLength = assetFileDescriptor.length
            // Mapping only startOffset through declaredLength exposes just the model bytes; openFd
            // throws for compressed assets, and the outer catch handles that. The mapping stays
            // valid after the stream and descriptor are closed.
            val modelBuffer: ByteBuffer = assetFileDescriptor.use {
                inputStream.use {
                    fileChannel.map(
                        FileChannel.MapMode.READ_ONLY,
                        startOffset,
                        declaredLength
                    )
                }
            }

            // 2. Setup Interpreter Options (CPU/GPU Delegate)
            val options = Interpreter.Options().apply {
                // Try to apply GPU delegate if available (safely falling back to CPU if not)
                try {
                    // NoClassDefFoundError is an Error, not an Exception, which is why it needs
                    // its own catch below.
                    Class.forName("org.tensorflow.lite.gpu.GpuDelegate")
                    gpuDelegate = GpuDelegate()
                    addDelegate(gpuDelegate)
                } catch (e: Exception) {
                    // A failure in the GpuDelegate constructor or in addDelegate leaves the
                    // interpreter on CPU threads only.
                    gpuDelegate = null
                } catch (e: NoClassDefFoundError) {
                    gpuDelegate = null
                }
                
                // Run inference on four threads
                numThreads = 4
            }

            // 3. Instantiate Interpreter; when the GPU delegate cannot be applied to the model,
            // it is closed and the model loads on the CPU alone.
            interpreter = try {
                Interpreter(modelBuffer, options)
            } catch (e: Exception) {
                if (gpuDelegate == null) throw e
                gpuDelegate?.close()
                gpuDelegate = null
                Interpreter(modelBuffer, Interpreter.Options().apply { numThreads = 4 })
            }

        } catch (e: Exception) {
            // No rethrow happens, so construction always completes; callers must check isLoaded or
            // the Result.
            e.printStackTrace()
            interpreter = null
        }
    }

    /**
     * Normalizes a single RGB channel value per [normalization]: "div255" maps
     * [0,255] -> [0,1]; anything else defaults to
     * [-1,1] via (value - 127.5f) / 127.5f.
     */
    private fun normalize(channelValue: Int): Float {
        // Only an exact "div255" match selects [0,1]; the default and any other string map 0 to
        // -1.0, 255 to 1.0 and 128 to about 0.0039.
        return if (normalization == "div255") {
            channelValue.toFloat() / 255.0f
        } else {
            (channelValue.toFloat() - 127.5f) / 127.5f
        }
    }

    /**
     * Applies L2 normalization: embedding[i] / (sqrt(sum(embedding[j]^2)) + 1e-10).
     */
    private fun l2Normalize(embedding: FloatArray): FloatArray {
        // Sums the squared components; for [3, 4] the sum is 25 and the norm is 5.
        var norm = 0.0f
        for (value in embedding) {
            norm += value * value
        }
        norm = sqrt(norm)
        
        val normalized = FloatArray(embedding.size)
        for (i in embedding.indices) {
            // The epsilon keeps an all-zero output from dividing by zero and yields zeros; [3, 4]
            // becomes [0.6, 0.8].
            normalized[i] = embedding[i] / (norm + 1e-10f)
        }
        return normalized
    }

    /** Returns the configured [modelVersionName] (a descriptive string, not a numeric version). */
    override val modelVersion: String
        get() = modelVersionName

    /** Returns the configured [embeddingSize]. */
    override val embeddingDimension: Int
        get() = embeddingSize

    /** Closes the interpreter and releases any GPU delegate resources. */
    fun close() {
        interpreter?.close()
        gpuDelegate?.close()
    }

    /**
     * @return true if the interpreter initialized successfully during construction,
     * false if the model asset failed to load (in which case [generateEmbedding]
     * returns a failure result).
     */
    val isLoaded: Boolean
        get() = interpreter != null

    /**
     * All buffer work and inference run on the Default dispatcher, so callers can use any
     * coroutine context.
     */
    override suspend fun generateEmbedding(bitmap: Bitmap): Result<FaceEmbedding> = withContext(Dispatchers.Default) {
        val interpreterInstance = interpreter
            ?: return@withContext Result.failure(Exception("Interpreter not initialized for $modelFileName"))

        try {
            // 1. Scale the bitmap to the configured square input size using bilinear filtering
            val scaledBitmap = Bitmap.createScaledBitmap(bitmap, inputSize, inputSize, true)

            // 2. Build input ByteBuffer (direct buffer)
            // Size = inputSize * inputSize * 3 color channels * 4 bytes (Float32)
            val bufferSize = inputSize * inputSize * 3 * 4
            // TFLite reads raw ByteBuffer inputs in native byte order, so a direct buffer in
            // nativeOrder is used.
            val inputBuffer = ByteBuffer.allocateDirect(bufferSize).apply {
                order(ByteOrder.nativeOrder())
            }

            // For an inputSize of 112, this holds 12544 pixels and the buffer holds 150528 bytes.
            val pixels = IntArray(inputSize * inputSize)
            scaledBitmap.getPixels(pixels, 0, inputSize, 0, 0, inputSize, inputSize)

            // Each putFloat advances the position, so after the loop it equals the capacity.
            inputBuffer.rewind()
            for (pixelVal in pixels) {
                // Extract RGB components using bitwise shifts
                val r = (pixelVal shr 16) and 0xFF
                // Alpha is dropped; writing R, G and B per pixel in row order matches the [1, H,
                // W, 3] layout.
                val g = (pixelVal shr 8) and 0xFF
                val b = pixelVal and 0xFF

                // Normalize and push into ByteBuffer
                inputBuffer.putFloat(normalize(r))
                inputBuffer.putFloat(normalize(g))
                inputBuffer.putFloat(normalize(b))
            }

            // 3. Build output ByteBuffer
            // Size = embeddingSize * 4 bytes (Float32)
            val outputBuffer = ByteBuffer.allocateDirect(embeddingSize * 4).apply {
                // The buffer holds exactly embeddingSize floats, so the model's output length must
                // match embeddingSize.
                order(ByteOrder.nativeOrder())
            }

            // 4. Execute inference
            interpreterInstance.run(inputBuffer, outputBuffer)

            // 5. Extract floats from output ByteBuffer
            val rawEmbedding = FloatArray(embeddingSize)
            // asFloatBuffer starts from the current position, so the rewind is needed to read from
            // the first float.
            outputBuffer.rewind()
            outputBuffer.asFloatBuffer().get(rawEmbedding)

            // 6. L2-normalize the feature vector
            val normalizedVector = l2Normalize(rawEmbedding)

            // 7. Complete
            Result.success(FaceEmbedding(normalizedVector, modelVersion, embeddingSize))

        } catch (e: Exception) {
            // Errors from scaling or inference, such as a tensor size mismatch, are returned
            // rather than thrown.
            Result.failure(e)
        }
    }
}
