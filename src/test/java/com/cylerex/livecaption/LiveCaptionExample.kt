package com.cylerex.livecaption

import android.Manifest
import android.app.Activity
import android.widget.TextView
import com.cylerex.livecaption.TestHost.Pcm
import com.cylerex.livecaption.TestHost.app
import com.cylerex.livecaption.TestHost.idleUntil
import com.cylerex.livecaption.open.ICallback
import com.cylerex.livecaption.open.LiveCaptionActivity
import com.cylerex.livecaption.open.LiveCaptionSdk
import com.cylerex.livecaption.open.LiveCaptionService
import com.cylerex.livecaption.open.RecTranslateListener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

/**
 * A host app using the SDK, with Robolectric as the phone: `mvn -q test -Dtest=LiveCaptionExample`.
 * It plays three bursts of sound, each followed by more silence than the mute timeout, and prints
 * the captions that the overlay shows and that the listener gets.
 */
@RunWith(RobolectricTestRunner::class)
class LiveCaptionExample {

    @Test
    fun run() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ShadowSettings.setCanDrawOverlays(true)
        LiveCaptionSdk.DEBUG = true
        // Shorter than each 900 ms gap in the audio below, so every burst should close its own
        // sentence.
        LiveCaptionSdk.SPEECH_TIMEOUT_MUTE = 500
        val sdk = LiveCaptionSdk.instance
        sdk.init("example-key", "example-secret", object : ICallback {
            override fun callback(code: Int, message: String?) = println("callback: $code $message")
        })
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        sdk.startLiveCaption(activity, null, LiveCaptionSdk.LIVE_CAPTION_TYPE_NORMAL_AUDIO, 3, "en", "fr",
            object : RecTranslateListener {
                override fun onRecTranslate(text: String) = println("listener: $text")
            })

        // The user taps OK on the screen-capture prompt that LiveCaptionActivity opens.
        val consent = Robolectric.buildActivity(LiveCaptionActivity::class.java, shadowOf(app).nextStartedActivity)
            .setup().get()
        // grant() supplies a projection binder in the result data, as the system's OK result does.
        shadowOf(consent).receiveResult(
            shadowOf(consent).nextStartedActivityForResult.intent, Activity.RESULT_OK, TestHost.grant()
        )
        println("consent: granted")
        // Held until play(), so the sound starts only once the overlay is up. There are three
        // bursts at amplitudes 8000, 16000 and 4000 of 32767.
        val pcm = Pcm(16000, 600 to 8000, 900 to 0, 400 to 16000, 900 to 0, 800 to 4000, 900 to 0, held = true)
        val service = Robolectric.buildService(LiveCaptionService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)
        // The window manager also holds the activities' windows; the overlay is the one with a caption.
        val caption = {
            TestHost.overlays(service.get()).firstNotNullOfOrNull { it.findViewById<TextView>(R.id.lc_float_content) }
        }
        // The service adds the overlay after it starts, so the main looper must run until it
        // appears.
        idleUntil { caption() != null }
        println("overlay: shown")
        pcm.play()
        var shown: CharSequence = ""
        // The condition never holds, so this runs the full 6.5 s. The audio lasts
        // 600+900+400+900+800+900 = 4500 ms, which leaves time for the last final.
        idleUntil(6500) {
            // Prints only on a change, since the caption is polled about every 50 ms.
            caption()?.text?.takeIf { it != shown }?.let { shown = it; println("overlay: $it") }
            false
        }

        sdk.stopLiveCaption(activity)
        // stopLiveCaption only starts the service with a stop intent. Delivering that intent here
        // is what stops it.
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        TestHost.awaitWorkers()
        // Half a second of looper time, so the main-thread side of the stop, such as removing the
        // overlay, runs.
        idleUntil(500) { false }
        println("overlay removed: ${caption() == null}, service stopped: ${shadowOf(service.get()).isStoppedBySelf}")
        sdk.destroy()
    }
}
