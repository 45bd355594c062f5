/*
 * Checks the LiveCaptionSdk entry points: error codes reported through ICallback and the
 * LiveCaptionActivity consent flow. It also covers the extras of the service Intent, the
 * onActivityResult path, destroy, and a service started with no app key. Each test instance calls
 * init again on the shared LiveCaptionSdk.instance; codes collects the callback codes and heard
 * collects the listener's texts.
 */
package com.cylerex.livecaption

import android.Manifest
import android.app.Activity
import android.content.ContextWrapper
import android.content.Intent
import android.os.Looper
import com.cylerex.livecaption.TestHost.Pcm
import com.cylerex.livecaption.TestHost.app
import com.cylerex.livecaption.TestHost.idleUntil
import com.cylerex.livecaption.open.ICallback
import com.cylerex.livecaption.open.LiveCaptionActivity
import com.cylerex.livecaption.open.LiveCaptionSdk
import com.cylerex.livecaption.open.LiveCaptionService
import com.cylerex.livecaption.open.RecTranslateListener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class LiveCaptionSdkTest {
    private val codes = ArrayList<Int>()
    private val heard = CopyOnWriteArrayList<String>()
    private val sdk = LiveCaptionSdk.instance.apply {
        init("key", "secret", object : ICallback {
            override fun callback(code: Int, message: String?) { codes.add(code) }
        })
    }
    private val listener = object : RecTranslateListener {
        override fun onRecTranslate(text: String) { heard.add(text) }
    }

    @After
    fun tearDown() = TestHost.stopRunning()

    /**
     * Starts normal-audio captioning from en, translating to fr, with this test's listener.
     */
    private fun start(context: android.content.Context, grant: Intent?) =
        sdk.startLiveCaption(context, grant, LiveCaptionSdk.LIVE_CAPTION_TYPE_NORMAL_AUDIO, 3, "en", "fr", listener)

    @Test
    fun startErrorsReachTheCallback() {
        // Without RECORD_AUDIO the start reports -101 and opens no activity.
        start(app, null)
        assertEquals(listOf(LiveCaptionSdk.ERROR_CODE_PERMISSION_RECORD_AUDIO_DISABLE), codes)
        assertNull(shadowOf(app).nextStartedActivity)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // With the audio permission but no overlay permission, the SDK's impl reports -100.
        sdk.impl!!.startLiveCaption(app, null, LiveCaptionSdk.LIVE_CAPTION_TYPE_NORMAL_AUDIO, 3, "fr")
        assertEquals(LiveCaptionSdk.ERROR_CODE_PERMISSION_SYSTEM_ALERT_WINDOW_DISABLE, codes.last())
        ShadowSettings.setCanDrawOverlays(true)
        // Once overlays are allowed, the consent activity starts carrying the translate code, and
        // no code is reported.
        sdk.impl!!.startLiveCaption(app, null, LiveCaptionSdk.LIVE_CAPTION_TYPE_NORMAL_AUDIO, 3, "fr")
        assertEquals("fr", shadowOf(app).nextStartedActivity.getStringExtra("extra_translate_code"))
        // With a grant the SDK starts the service itself; a refused foreground start reports -109.
        start(object : ContextWrapper(app) {
            override fun startForegroundService(service: Intent) = throw SecurityException("refused")
        }, TestHost.grant())
        assertEquals(listOf(-101, -100, -109), codes)
    }

    /**
     * Runs the consent flow: it starts without a grant and builds the LiveCaptionActivity the SDK
     * launched. It answers that activity's result request with the given code and data, then
     * checks that the activity finishes either way.
     */
    private fun consent(resultCode: Int, data: Intent?): Activity {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        start(app, null)
        val started = shadowOf(app).nextStartedActivity
        val activity = Robolectric.buildActivity(LiveCaptionActivity::class.java, started).setup().get()
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, resultCode, data)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertTrue(activity.isFinishing)
        return activity
    }

    @Test
    fun consentGrantedStartsTheService() {
        val grant = TestHost.grant()
        consent(Activity.RESULT_OK, grant)
        // On OK the activity starts LiveCaptionService with the result code, the audio type, both
        // language codes and the consent data holding the projection binder.
        val service = shadowOf(app).nextStartedService
        assertEquals(LiveCaptionService::class.java.name, service.component!!.className)
        assertEquals(Activity.RESULT_OK, service.getIntExtra("code", 0))
        assertEquals(LiveCaptionSdk.LIVE_CAPTION_TYPE_NORMAL_AUDIO, service.getIntExtra("audioType", 0))
        assertEquals("en", service.getStringExtra("extra_language_code"))
        assertEquals("fr", service.getStringExtra("extra_translate_code"))
        assertTrue(service.getParcelableExtra<Intent>("data")!!.extras!!.containsKey(
            "android.media.projection.extra.EXTRA_MEDIA_PROJECTION"))
    }

    @Test
    fun consentRefusedStartsNothing() {
        consent(Activity.RESULT_CANCELED, null)
        // A cancelled prompt starts no service.
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun onActivityResultStartsAServiceThatRecords() {
        LiveCaptionSdk.SPEECH_TIMEOUT_MUTE = 150
        Pcm(16000, 200 to 8000)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        start(activity, null)
        shadowOf(app).clearNextStartedActivities()
        // Feeds the consent result back through the SDK, as a host activity's onActivityResult
        // would; the service Intent is then started from that activity.
        sdk.onActivityResult(LiveCaptionSdk.RESULT_CODE_AUDIO, Activity.RESULT_OK, TestHost.grant())
        val intent = shadowOf(activity).nextStartedService
        val service = Robolectric.buildService(LiveCaptionService::class.java, intent).create().startCommand(0, 1)
        assertTrue(idleUntil { heard.lastOrNull() == "[fr] [en] 0.30 s of sound, peak 24%. " })
        // An Intent carrying the notification-tap extra ends the session.
        service.withIntent(Intent().putExtra("lc_click_notification", true)).startCommand(0, 2)
        Thread.sleep(300)
    }

    @Test
    fun destroyStopsTheServiceThroughTheActivity() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        start(activity, TestHost.grant())
        shadowOf(app).clearStartedServices()
        // destroy asks the running service to stop by starting it with the lc_click_notification
        // extra set.
        sdk.destroy()
        assertTrue(shadowOf(app).nextStartedService.getBooleanExtra("lc_click_notification", false))
    }

    @Test
    fun missingAppKeyStopsTheService() {
        // The SDK's impl is cleared by reflection, and the Intent carries a secret but no appKey,
        // so the service stops itself.
        LiveCaptionSdk::class.java.getDeclaredField("mLiveCaptionSdkImpl").apply { isAccessible = true }.set(sdk, null)
        val service = Robolectric.buildService(LiveCaptionService::class.java,
            Intent().putExtra("code", Activity.RESULT_OK).putExtra("data", TestHost.grant()).putExtra("appSecret", "s")
                .putExtra("extra_translate_code", "fr")).create().startCommand(0, 1).get()
        assertTrue(shadowOf(service).isStoppedBySelf)
    }
}
