/*
 * Speaks text through Android TextToSpeech in a chosen language, preferring a female-sounding
 * voice. The engine starts asynchronously: onInit marks it ready, applies the stored language and
 * speaks the one message held while waiting. Calls to speak before that keep only the latest
 * message. setLanguage stores the tag until the engine is ready, and shutdown stops and releases
 * the engine.
 */
package com.brivonor.faceattendance.utils

import android.content.Context
import android.speech.tts.TextToSpeech

import java.util.Locale

class VoiceMessageHelper(context: Context) : TextToSpeech.OnInitListener {

    /**
     * Passing this as the listener makes onInit run once the engine is bound; the application
     * context keeps the engine independent of any single activity.
     */
    private val tts: TextToSpeech = TextToSpeech(context.applicationContext, this)
    private var isReady = false
    private var pendingMessage: String? = null
    private var currentLanguageTag: String = "en-IN"

    override fun onInit(status: Int) {
        // On failure isReady stays false, so later speak calls only overwrite pendingMessage.
        if (status == TextToSpeech.SUCCESS) {
            isReady = true
            applyLanguage(currentLanguageTag)
            pendingMessage?.let {
                pendingMessage = null
                speak(it)
            }
        }
    }

    /** Set the TTS language e.g. "en-IN", "hi-IN" */
    fun setLanguage(languageTag: String) {
        // Before init the tag is always stored for onInit to apply; after init, a repeated tag is
        // skipped.
        if (currentLanguageTag == languageTag && isReady) return
        currentLanguageTag = languageTag
        if (isReady) applyLanguage(languageTag)
    }

    private fun applyLanguage(languageTag: String) {
        val locale = Locale.forLanguageTag(languageTag)
        val result = tts.setLanguage(locale)
        // Fall back to US English if language data is missing
        if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
            tts.setLanguage(Locale.US)
        }
        // The voice search uses the requested language code even when the fallback to US English
        // was applied.
        selectFemaleVoice(locale.language)
        tts.setSpeechRate(0.95f)
    }

    /** Try to pick an installed female voice for the given language, fall back to higher pitch. */
    private fun selectFemaleVoice(targetLang: String) {
        try {
            val voices = tts.voices ?: return
            // Known female voice name fragments on Android
            val femaleFragments = listOf(
                "female", "-f-", "#female", "en-in-x-enc", "en-in-x-ena",
                "hi-in-x-hia", "hi-in-x-hie", "hi-in-x-cfn",
                "en-us-x-sfg", "en-us-x-tpf", "en-us-x-iob",
                "en-gb-x-gba", "en-gb-x-rjs"
            )
            // First looks for an offline voice in the language whose name contains a listed
            // fragment; failing that, takes any voice in the language whose name contains
            // "female", network voices included.
            val candidate = voices
                .filter { !it.isNetworkConnectionRequired }
                .filter { it.locale.language == targetLang }
                .firstOrNull { v ->
                    val name = v.name.lowercase()
                    femaleFragments.any { name.contains(it) }
                }
                ?: voices.firstOrNull { v ->
                    val name = v.name.lowercase()
                    v.locale.language == targetLang && name.contains("female")
                }

            if (candidate != null) {
                tts.voice = candidate
                tts.setPitch(1.05f)
            } else {
                // No female voice found — shift pitch up
                tts.setPitch(1.2f)
            }
        } catch (_: Exception) {
            // If listing or setting voices throws, a moderate pitch raise replaces the voice
            // choice.
            tts.setPitch(1.15f)
        }
    }

    fun speak(message: String) {
        if (!isReady) {
            pendingMessage = message
            return
        }
        // QUEUE_FLUSH cuts off any message still playing, and the timestamp gives each utterance a
        // distinct ID.
        tts.speak(message, TextToSpeech.QUEUE_FLUSH, null, "AttendanceMsg_${System.currentTimeMillis()}")
    }

    fun shutdown() {
        tts.stop()
        tts.shutdown()
    }
}
