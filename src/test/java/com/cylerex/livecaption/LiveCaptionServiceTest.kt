/*
 * Runs LiveCaptionService end to end on fake PCM from TestHost.Pcm, with ShadowSpeechService
 * recording each frame sent. It checks the foreground notification and overlay, frame sizes at 16
 * and 8 kHz, and the ways a session stops. It also checks how silence, the maximum duration and
 * the loudness threshold shape the final captions.
 */
package com.cylerex.livecaption

import android.media.MediaRecorder
import android.view.View
import android.widget.TextView
import com.cylerex.livecaption.TestHost.Caption
import com.cylerex.livecaption.TestHost.Pcm
import com.cylerex.livecaption.TestHost.idleUntil
import com.cylerex.livecaption.open.LiveCaptionSdk
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LiveCaptionServiceTest {

    @After
    fun tearDown() = TestHost.stopRunning()

    /**
     * The text the speech service answers for one stream of tone at amplitude 8000; the seconds
     * follow the audio actually sent.
     */
    private fun final(seconds: String) = "[fr] [en] $seconds s of sound, peak 24%. "

    @Test
    fun startWithGrantRunsServiceWithNotificationAndOverlay() {
        val pcm = Pcm(16000, 300 to 8000)
        val caption = Caption()
        assertNotNull(shadowOf(caption.service).lastForegroundNotification)
        assertTrue(idleUntil { caption.overlay() != null && pcm.bytesRead > 0 })
        assertNotNull(caption.overlay()!!.findViewById<TextView>(R.id.lc_float_content))
    }

    @Test
    fun playbackCaptureCaptionsReachOverlayAndListener() {
        LiveCaptionSdk.SPEECH_TIMEOUT_MUTE = 300
        val pcm = Pcm(16000, 400 to 8000)
        val caption = Caption()
        assertTrue(idleUntil { caption.heard.lastOrNull() == final("0.50") })
        assertEquals(final("0.50"), caption.shown())
        assertEquals(16000, pcm.record!!.sampleRate)
        // Five frames of 3200 bytes each, which is 1600 16-bit samples or 100 ms at 16 kHz, so
        // 0.50 s in all.
        assertEquals(List(5) { 3200 }, ShadowSpeechService.sent.map { it.audioContent.size })
        assertEquals(16000, ShadowSpeechService.sent.last().sampleRateHertz)
    }

    @Test
    fun plainSourceAt8kHzSendsItsFrames() {
        LiveCaptionSdk.SPEECH_TIMEOUT_MUTE = 300
        val pcm = Pcm(8000, 400 to 8000)
        // The phone-call type with the 8 kHz flag records from the microphone at 8000 Hz.
        val caption = Caption(LiveCaptionSdk.LIVE_CAPTION_TYPE_PHONE_CALL or LiveCaptionSdk.LIVE_CAPTION_TYPE_RATE_8)
        assertTrue(idleUntil { caption.heard.lastOrNull() == final("0.50") })
        assertEquals(8000, pcm.record!!.sampleRate)
        assertEquals(MediaRecorder.AudioSource.MIC, pcm.record!!.audioSource)
        // At 8 kHz a 100 ms frame is 800 samples, or 1600 bytes.
        assertEquals(List(5) { 1600 }, ShadowSpeechService.sent.map { it.audioContent.size })
    }

    @Test
    fun stopLiveCaptionStopsServiceAndRemovesOverlay() {
        Pcm(16000)
        val caption = Caption()
        assertTrue(idleUntil { caption.overlay() != null })
        // Stopping ends the service and removes the overlay.
        caption.stop()
        assertTrue(shadowOf(caption.service).isStoppedBySelf)
        assertNull(caption.overlay())
    }

    @Test
    fun overlayCancelStopsService() {
        Pcm(16000)
        val caption = Caption()
        assertTrue(idleUntil { caption.overlay() != null })
        caption.overlay()!!.findViewById<View>(R.id.lc_cancel_click).performClick()
        assertTrue(idleUntil { caption.overlay() == null })
        // The cancel button removes the overlay and starts the service with a stop request;
        // delivering that Intent stops the service.
        caption.deliver(shadowOf(TestHost.app).nextStartedService)
        assertTrue(shadowOf(caption.service).isStoppedBySelf)
    }

    @Test
    fun notificationTapStopsService() {
        Pcm(16000)
        val caption = Caption()
        assertTrue(idleUntil { caption.overlay() != null })
        val tap = shadowOf(caption.service).lastForegroundNotification.contentIntent
        // The notification's content Intent, delivered to the service, stops it and removes the
        // overlay.
        caption.deliver(shadowOf(tap).savedIntent)
        assertTrue(shadowOf(caption.service).isStoppedBySelf)
        assertTrue(idleUntil { caption.overlay() == null })
    }

    @Test
    fun silenceAndMaxDurationCloseTheStreamAndVoiceOpensANewOne() {
        LiveCaptionSdk.SPEECH_TIMEOUT_MUTE = 150
        LiveCaptionSdk.SPEECH_TIMEOUT_MAX_DURATION = 250
        Pcm(16000, 1000 to 8000, 500 to 0, 200 to 8000)
        val caption = Caption()
        // Streams close after 250 ms of length or 150 ms of silence, so 1 s of tone and a later
        // 200 ms burst give four finals, joined in one listener text.
        val all = final("0.40") + final("0.40") + final("0.30") + final("0.30")
        assertTrue(idleUntil(8000) { caption.heard.lastOrNull() == all })
    }

    @Test
    fun shortPauseAfterLongSpeechKeepsTheStreamOpen() {
        LiveCaptionSdk.SPEECH_TIMEOUT_MUTE = 250
        // The 100 ms gap is shorter than the 250 ms mute, so 400 + 100 + 300 ms form a single
        // stream of 0.80 s.
        Pcm(16000, 400 to 8000, 100 to 0, 300 to 8000)
        val caption = Caption()
        assertTrue(idleUntil { caption.heard.lastOrNull() == final("0.80") })
    }

    @Test
    fun onlyVoiceAboveTheThresholdIsSent() {
        LiveCaptionSdk.SPEECH_TIMEOUT_MUTE = 150
        // Amplitude 1400 stays below the voice threshold and 1600 passes it, so only the second
        // part is captioned, peaking at 4%.
        Pcm(16000, 500 to 1400, 300 to 1600)
        val caption = Caption()
        assertTrue(idleUntil { caption.heard.lastOrNull() == "[fr] [en] 0.40 s of sound, peak 4%. " })
    }

    @Test
    fun partialFrameIsFlushedOnCancel() {
        // Each read returns 1600 bytes, half of a 3200-byte frame.
        val pcm = Pcm(16000, 150 to 8000, readBytes = 1600)
        val caption = Caption()
        assertTrue(idleUntil { pcm.bytesRead >= 4 * 1600 })
        assertEquals(1, ShadowSpeechService.sent.size)
        caption.stop()
        // Stopping sends the half frame still held as a 1600-byte send after the full frame.
        assertEquals(listOf(3200, 1600), ShadowSpeechService.sent.map { it.audioContent.size })
    }

    @Test
    fun blankTranslateCodeStopsService() {
        Pcm(16000)
        val caption = Caption(translateCode = "")
        // A blank translate code stops the service before any overlay appears.
        assertTrue(shadowOf(caption.service).isStoppedBySelf)
        assertFalse(idleUntil(300) { caption.overlay() != null })
    }
}
