/*
 * Checks two device services. MdnsAdvertiser must publish an "_http._tcp" service named "BrivoNor"
 * on the address LanAddress reports, with the given port, which a second JmDNS instance bound to
 * that address then browses for. VoiceMessageHelper must hold only the latest message until the
 * TextToSpeech engine reports init, fall back to US English when the chosen language is
 * unavailable, and apply an installed language together with a voice picked by name.
 */
package com.brivonor.faceattendance.utils

import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import com.brivonor.faceattendance.TestSupport
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import java.net.InetAddress
import java.util.Locale
import javax.jmdns.JmDNS

/** The panel announced over mDNS, and spoken messages. */
@RunWith(RobolectricTestRunner::class)
class AnnounceAndSpeakTest {

    @Test fun thePanelIsAnnouncedOnTheLanAddress() {
        val ip = LanAddress.getIpv4Address()
        assertNotNull("a LAN address (the isolated namespace gives 10.77.0.2)", ip)
        val advertiser = MdnsAdvertiser(TestSupport.app)
        advertiser.start(8080)
        val browser = JmDNS.create(InetAddress.getByName(ip), "browser")
        try {
            // Waits up to 8 s for answers, then looks for the panel's service name among them.
            val service = browser.list("_http._tcp.local.", 8000).firstOrNull { it.name == "BrivoNor" }
            assertNotNull(service)
            assertEquals(8080, service!!.port)
            assertTrue(service.inet4Addresses.any { it.hostAddress == ip })
        } finally {
            // Both are closed even when an assertion fails, so neither JmDNS instance outlives the
            // test.
            browser.close()
            advertiser.stop()
        }
    }

    @Test fun theLatestMessageBeforeInitIsSpokenAfterItInTheChosenLanguage() {
        val helper = VoiceMessageHelper(TestSupport.app)
        // The shadow is the engine the helper just created, so it must be taken after constructing
        // the helper.
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        helper.setLanguage("hi-IN")
        helper.speak("Registration failed")
        helper.speak("Asha registered successfully")
        // Nothing is spoken before init; of the two queued messages, only the later one is spoken
        // after init.
        assertTrue(tts.spokenTextList.isEmpty())

        // Hindi is not installed: the engine falls back to US English.
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals(listOf("Asha registered successfully"), tts.spokenTextList)
        assertEquals(Locale.US, tts.currentLanguage)

        // An installed language is applied, with its female voice chosen by name.
        val indian = Locale.forLanguageTag("en-IN")
        ShadowTextToSpeech.addLanguageAvailability(indian)
        val voice = Voice("en-in-x-ena-local", indian, Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, emptySet())
        // The non-chosen voice is added first, so the selection does not simply take the first
        // voice listed.
        ShadowTextToSpeech.addVoice(Voice("en-in-x-end-local", indian, Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, emptySet()))
        ShadowTextToSpeech.addVoice(voice)
        helper.setLanguage("en-IN")
        assertEquals(indian, tts.currentLanguage)
        assertEquals(voice.name, tts.currentVoice?.name)
    }
}
