/*
 * Keeps employee face profiles as one JSON array in app-private storage, with their photos as JPEG
 * files beside it. Every change reads the whole list through getProfiles, edits it in memory and
 * rewrites the file. The @Synchronized methods share one instance lock, so these read-modify-write
 * cycles on one instance never interleave, and because the monitor is reentrant they can call
 * getProfiles themselves. Saves and server merges gather up to four distinct extra embeddings per
 * employee. Matching compares a live embedding against every stored vector using the companion's
 * static helpers.
 */
package com.brivonor.faceattendance.data.local

import android.content.Context
import android.graphics.Bitmap
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.brivonor.faceattendance.domain.model.EmployeeProfile
import java.io.File
import java.io.FileOutputStream
import kotlin.math.sqrt

class LocalProfileStoreImpl(
    private val context: Context
) : LocalProfileStore {

    private val gson = Gson()
    private val profilesFile = File(context.filesDir, "employee_profiles.json")
    /**
     * Created when the store is constructed; if it is missing later, the write in
     * saveEmployeePhoto throws and that method returns null.
     */
    private val photosDir = File(context.filesDir, "employee_photos").apply { if (!exists()) mkdirs() }
    /**
     * Set by getProfiles when the file exists but cannot be read or parsed; the methods that
     * rewrite the file then fail instead of replacing every stored profile.
     */
    private var lastReadFailed = false

    /**
     * Adds a brand-new profile OR merges into the existing one for the same
     * employee. Never overwrites the primary `embedding` once it's been
     * enrolled — instead, new distinct angles get accumulated into
     * `extraEmbeddings`.
     */
    @Synchronized
    override fun saveProfile(profile: EmployeeProfile): Boolean {
        // Rejects a blank id, or an embedding that is empty, holds NaN or infinite values, or has
        // a near-zero norm, without touching the file.
        if (profile.empId.isBlank() || !isValidEmbedding(profile.embedding)) return false
        return try {
            // Works on the whole list read from disk; ids are matched ignoring case, so "E12" and
            // "e12" are one employee.
            val currentProfiles = getProfiles().toMutableList()
            check(!lastReadFailed) { "Stored profiles cannot be read" }
            val existing = currentProfiles.firstOrNull {
                it.empId.equals(profile.empId, ignoreCase = true)
            }
            val merged = if (existing == null) {
                // A new employee is stored exactly as passed, including any extras it carries.
                profile
            } else {
                // Accumulate up to 4 distinct extra angles (primary counts as 1).
                val newTemplate = profile.embedding
                // The incoming vector is a duplicate if its cosine similarity to any stored vector
                // is at least 0.95; a stored vector of another length gets 0 from
                // cosineSimilarity, so it never counts as a duplicate.
                val isDuplicate = existing.allEmbeddings.any { existingVec ->
                    isValidEmbedding(existingVec) &&
                        cosineSimilarity(newTemplate.toFloatArray(), existingVec) >= 0.95f
                }
                val updatedExtras = existing.extraEmbeddings.orEmpty().toMutableList()
                // Caps extras at four: with 3 extras, 1 + 3 = 4 < 5 and the vector is added; with
                // 4, 5 < 5 fails and it is dropped, though the other fields below still update.
                if (!isDuplicate && (1 + updatedExtras.size) < 5) {
                    updatedExtras.add(newTemplate)
                }
                // copy keeps the stored empId casing; when nothing was added, the stored extras
                // value, even null, is kept instead of an empty list.
                existing.copy(
                    // Prefer a non-blank incoming name; otherwise preserve existing
                    // name (mirrors mergeServerProfiles).
                    name = profile.name.takeIf { it.isNotBlank() } ?: existing.name,
                    imagePath = profile.imagePath ?: existing.imagePath,
                    modelVersion = profile.modelVersion.takeIf { it.isNotBlank() } ?: existing.modelVersion,
                    // Preserve the stored personType when the incoming one is blank.
                    personType = profile.personType.takeIf { it.isNotBlank() } ?: existing.personType,
                    // Keep the primary stable; only the extras grow.
                    extraEmbeddings = updatedExtras.ifEmpty { existing.extraEmbeddings }
                )
            }
            // Removes every case-insensitive match before appending, so case-variant entries
            // collapse into the one merged entry, which moves to the end of the list.
            currentProfiles.removeAll { it.empId.equals(profile.empId, ignoreCase = true) }
            currentProfiles.add(merged)
            val json = gson.toJson(currentProfiles)
            // Overwrites the whole file; any exception up to here is caught and reported as false
            // rather than thrown.
            profilesFile.writeText(json)
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /**
     * Merge server-side enrollments into the local store in a single pass.
     *
     * Behaviour:
     * - Inserts unknown employees.
     * - For an existing employee, takes the server profile but keeps the
     *   locally stored extra embeddings, adding the new embedding to them
     *   as an extra 'angle' when it is distinct.
     */
    @Synchronized
    override fun mergeServerProfiles(serverProfiles: List<EmployeeProfile>): Int {
        // Empty input returns 0 without reading or writing the file.
        if (serverProfiles.isEmpty()) {
            return 0
        }

        var merged = 0
        return try {
            val currentProfiles = getProfiles().toMutableList()
            check(!lastReadFailed) { "Stored profiles cannot be read" }
            // Entries are applied in order against the growing in-memory list, so a second entry
            // with the same id treats the first as existing and merges into it; merged counts
            // entries, not distinct employees.
            serverProfiles.forEach { profile ->
                val normalizedEmpId = profile.empId.trim()
                // Entries with a blank id or invalid embedding are skipped and not counted.
                if (normalizedEmpId.isBlank() || !isValidEmbedding(profile.embedding)) {
                    return@forEach
                }
                val index = currentProfiles.indexOfFirst {
                    it.empId.equals(normalizedEmpId, ignoreCase = true)
                }
                val existing = if (index >= 0) currentProfiles[index] else null
                // Name priority: the trimmed server name unless it is blank or just repeats the
                // id, then a nonblank stored name, then the trimmed server name or the id itself.
                // A server name equal to id "E12" therefore gives the stored name when there is
                // one, otherwise "E12".
                val resolvedName = profile.name
                    .trim()
                    .takeIf { it.isNotBlank() && !it.equals(normalizedEmpId, ignoreCase = true) }
                    ?: existing?.name?.takeIf { it.isNotBlank() }
                    ?: profile.name.trim().ifBlank { normalizedEmpId }

                // Promote the new angle into extraEmbeddings (dedupe against
                // already-stored variants).
                val incoming = profile.embedding
                // Same 0.95 cosine duplicate test as saveProfile; with no existing profile,
                // nothing counts as a duplicate.
                val isDuplicateAngle = existing?.allEmbeddings?.any { existingVec ->
                    isValidEmbedding(existingVec) &&
                        cosineSimilarity(incoming.toFloatArray(), existingVec) >= 0.95f
                } ?: false
                val updatedExtras = existing?.extraEmbeddings.orEmpty().toMutableList()
                // Only an existing employee gains an extra, under the same four-extra cap as
                // saveProfile.
                if (!isDuplicateAngle && existing != null && isValidEmbedding(incoming) &&
                    (1 + updatedExtras.size) < 5
                ) {
                    updatedExtras.add(incoming)
                }
                val resolvedImagePath = profile.imagePath ?: existing?.imagePath
                // Unlike saveProfile, the server profile is the base, so its primary embedding and
                // other fields replace the stored ones; only name, imagePath and extras fall back
                // to local values.
                val mergedProfile = profile.copy(
                    empId = normalizedEmpId,
                    name = resolvedName,
                    imagePath = resolvedImagePath,
                    extraEmbeddings = if (existing != null) {
                        // A new employee is stored with extraEmbeddings null, whatever the server
                        // sent; an existing one keeps its stored extras value when nothing was
                        // added.
                        if (updatedExtras.isEmpty()) existing.extraEmbeddings else updatedExtras
                    } else null
                )

                currentProfiles.removeAll { it.empId.equals(normalizedEmpId, ignoreCase = true) }
                currentProfiles.add(mergedProfile)
                merged++
            }

            // The file is rewritten once, after the loop, and only when at least one entry was
            // applied.
            if (merged > 0) {
                profilesFile.writeText(gson.toJson(currentProfiles))
            }
            merged
        } catch (e: Exception) {
            e.printStackTrace()
            // Any failure returns 0; a failure before the write leaves the file unchanged.
            0
        }
    }

    override fun saveEmployeePhoto(empId: String, bitmap: Bitmap): String? {
        return try {
            // Maps the id to a file name: "E-12 " trims to "E-12", becomes "E_12", then "e_12",
            // giving emp_e_12.jpg; a later photo for the same id overwrites it.
            val safeEmpId = empId.trim().replace(Regex("[^a-zA-Z0-9_]"), "_").lowercase()
            val file = File(photosDir, "emp_${safeEmpId}.jpg")
            // JPEG at quality 90; use closes the stream even if compress throws. Unlike the list
            // methods, this one is not @Synchronized.
            FileOutputStream(file).use { out ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
            }
            // deleteProfile deletes whatever file a profile's imagePath names, so this absolute
            // path is the form to store there.
            file.absolutePath
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    @Synchronized
    override fun getProfiles(): List<EmployeeProfile> {
        lastReadFailed = false
        return try {
            // A missing file, blank content, a JSON null or any read or parse error all give an
            // empty list; only a read or parse error sets lastReadFailed.
            if (!profilesFile.exists()) return emptyList()
            val json = profilesFile.readText()
            if (json.isBlank()) return emptyList()
            // TypeToken keeps the generic element type, so Gson builds EmployeeProfile objects
            // rather than maps.
            val type = object : TypeToken<List<EmployeeProfile>>() {}.type
            gson.fromJson(json, type) ?: emptyList()
        } catch (e: Exception) {
            e.printStackTrace()
            lastReadFailed = true
            emptyList()
        }
    }

    @Synchronized
    override fun deleteProfile(empId: String): Boolean {
        return try {
            val currentProfiles = getProfiles().toMutableList()
            // Only the first case-insensitive match is removed.
            val profileToRemove = currentProfiles.find { it.empId.equals(empId, ignoreCase = true) }
            if (profileToRemove != null) {
                currentProfiles.remove(profileToRemove)
                // The JSON is rewritten before the photo is deleted, and the photo's delete result
                // is ignored, so true means the profile entry was removed.
                profilesFile.writeText(gson.toJson(currentProfiles))
                profileToRemove.imagePath?.let { path ->
                    val imgFile = File(path)
                    if (imgFile.exists()) {
                        imgFile.delete()
                    }
                }
                true
            } else {
                false
            }
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    override fun findMatchingProfile(embedding: FloatArray, threshold: Float): EmployeeProfile? {
        val profiles = getProfiles()
        val match = findBestMatch(profiles, embedding, threshold)
        // Logging is wrapped so that a failing Log call never changes the result.
        try { android.util.Log.d("LocalProfileStore", "Checked ${profiles.size} profiles -> matched=${match?.empId ?: "NONE"}") } catch (_: Throwable) {}
        return match
    }

    companion object {
        /**
         * Valid means non-empty, every value finite, and a squared norm above 1e-6: [0.0005,
         * 0.0005] sums to 5e-7 and is rejected, as is an all-zero vector.
         */
        fun isValidEmbedding(embedding: FloatArray?): Boolean {
            if (embedding == null || embedding.isEmpty()) return false
            var norm = 0f
            for (value in embedding) {
                if (value.isNaN() || value.isInfinite()) return false
                norm += value * value
            }
            return norm > 1e-6f
        }

        /**
         * Same check for the List form that the stored embeddings use.
         */
        fun isValidEmbedding(embedding: List<Float>?): Boolean {
            if (embedding.isNullOrEmpty()) return false
            var norm = 0f
            for (value in embedding) {
                if (value.isNaN() || value.isInfinite()) return false
                norm += value * value
            }
            return norm > 1e-6f
        }

        fun findBestMatch(
            profiles: List<EmployeeProfile>,
            liveEmbedding: FloatArray,
            threshold: Float = LocalProfileStore.DEFAULT_SIMILARITY_THRESHOLD,
            maxEuclideanDistance: Float = LocalProfileStore.MAX_EUCLIDEAN_DISTANCE
        ): EmployeeProfile? {
            // Returns null at once for an invalid live vector or an empty list.
            if (!isValidEmbedding(liveEmbedding) || profiles.isEmpty()) return null

            var bestProfile: EmployeeProfile? = null
            var bestSimilarity = -1f
            var bestEuclidean = Float.MAX_VALUE

            for (profile in profiles) {
                if (profile.empId.isBlank()) continue

                // An employee may have MULTIPLE stored vectors (primary + extras)
                // from multi-angle enrollment. A live probe should match if it's close
                // to ANY of them. We compute best-so-far across all candidates for this
                // employee, then compare employee-vs-employee by max similarity.
                //
                // Only vectors of the same size as the live probe are compared.
                val candidates = profile.allEmbeddings.filter {
                    isValidEmbedding(it) && it.size == liveEmbedding.size
                }
                if (candidates.isEmpty()) continue

                // For each employee, keeps the highest cosine over its vectors and the distance to
                // that same vector, not the smallest distance overall.
                var candSim = -1f
                var candEuc = Float.MAX_VALUE
                for (emb in candidates) {
                    val sim = cosineSimilarity(liveEmbedding, emb)
                    val euc = l2NormalizedEuclideanDistance(liveEmbedding, emb)
                    if (sim > candSim) {
                        candSim = sim
                        candEuc = euc
                    }
                }

                // Diagnostic: one line per candidate employee, including how many
                // usable vectors we actually compared against.
                try {
                    android.util.Log.d(
                        "LocalProfileStore",
                        "Candidate empId=${profile.empId} sim=$candSim dist=$candEuc (variants=${candidates.size})"
                    )
                } catch (_: Throwable) {}

                // The strict comparison means that on a tie, the earlier profile in the list wins.
                if (candSim > bestSimilarity) {
                    bestSimilarity = candSim
                    bestEuclidean = candEuc
                    bestProfile = profile
                }
            }

            // Require BOTH metrics to pass.
            if (bestProfile == null ||
                bestSimilarity < threshold ||
                bestEuclidean > maxEuclideanDistance
            ) {
                // Both tests apply only to the single best employee; if it fails, no runner-up is
                // tried. For unit vectors, a distance of 0.90 equals a cosine of 1 - 0.81/2 =
                // 0.595, so with the 0.60 default the cosine test is the tighter one.
                return null
            }
            return bestProfile
        }

        /**
         * Euclidean distance on L2-normalized vectors.
         *
         * For two unit vectors, the relationship
         *     ||a - b||^2 = 2 - 2 * cos(a, b)
         * holds exactly, so distance and cosine are monotone-equivalent.
         *
         * Returns `Float.MAX_VALUE` when inputs are invalid or have different
         * lengths so they always fail the threshold check downstream.
         */
        fun l2NormalizedEuclideanDistance(vec1: FloatArray, vec2: List<Float>): Float {
            // Example: [1, 0] and [0, 2] normalize to [1, 0] and [0, 1], giving sqrt(2) ≈ 1.414;
            // results run from 0 for the same direction to 2 for opposite ones.
            if (vec1.isEmpty() || vec2.isEmpty() || vec1.size != vec2.size) return Float.MAX_VALUE
            val size = vec1.size
            var normA = 0f
            var normB = 0f
            for (index in 0 until size) {
                normA += vec1[index] * vec1[index]
                normB += vec2[index] * vec2[index]
            }
            val normALength = sqrt(normA)
            val normBLength = sqrt(normB)
            // Dividing by a near-zero norm would blow up, so such a vector yields Float.MAX_VALUE,
            // just like a length mismatch.
            if (normALength <= 1e-6f || normBLength <= 1e-6f) return Float.MAX_VALUE
            var sumSq = 0f
            for (index in 0 until size) {
                val nv1 = vec1[index] / normALength
                val nv2 = vec2[index] / normBLength
                val diff = nv1 - nv2
                sumSq += diff * diff
            }
            return sqrt(sumSq)
        }

        fun cosineSimilarity(vec1: FloatArray, vec2: List<Float>): Float {
            // Mismatched or empty inputs give 0, which fails both the 0.60 match threshold and the
            // 0.95 duplicate test.
            if (vec1.isEmpty() || vec2.isEmpty() || vec1.size != vec2.size) {
                return 0f
            }
            val size = vec1.size
            var dot = 0f
            var normA = 0f
            var normB = 0f
            for (index in 0 until size) {
                dot += vec1[index] * vec2[index]
                normA += vec1[index] * vec1[index]
                normB += vec2[index] * vec2[index]
            }
            // The norms are multiplied as Double before narrowing. Example: [1, 0] with [1, 1]
            // gives dot 1, denominator sqrt(2) ≈ 1.414 and similarity ≈ 0.707, within -1 to 1.
            val denom = (sqrt(normA.toDouble()) * sqrt(normB.toDouble())).toFloat()
            return if (denom <= 1e-6f) 0f else dot / denom
        }
    }
}
