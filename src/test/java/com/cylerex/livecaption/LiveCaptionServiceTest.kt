package com.cylerex.livecaption

import android.Manifest
import android.view.View
import com.cylerex.livecaption.TestHost.app
import com.cylerex.livecaption.open.ICallback
import com.cylerex.livecaption.open.LiveCaptionSdk
import com.cylerex.livecaption.open.LiveCaptionService
import com.cylerex.livecaption.open.RecTranslateListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowAudioPolicyManager::class])
class LiveCaptionServiceTest {

    @Test
    fun startWithGrantRunsServiceWithNotificationAndOverlay() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val pcm = TestHost.Pcm(16000, false, 500 to 8000).apply { install() }
        LiveCaptionSdk.instance.init("key", "secret", object : ICallback {
            override fun callback(code: Int, message: String?) {}
        })
        LiveCaptionSdk.instance.startLiveCaption(app, TestHost.grant(), LiveCaptionSdk.LIVE_CAPTION_TYPE_NORMAL_AUDIO,
            3, "en", "fr", object : RecTranslateListener { override fun onRecTranslate(text: String) {} })
        val intent = shadowOf(app).nextStartedService
        assertEquals(LiveCaptionService::class.java.name, intent.component!!.className)
        val controller = Robolectric.buildService(LiveCaptionService::class.java, intent).create().startCommand(0, 1)
        val service = controller.get()
        assertNotNull(shadowOf(service).lastForegroundNotification)
        assertTrue(TestHost.idleUntil { TestHost.overlays(service).isNotEmpty() && pcm.bytesRead > 0 })
        val overlay = TestHost.overlays(service).single()
        assertNotNull(overlay.findViewById<View>(R.id.lc_float_content))
    }
}
