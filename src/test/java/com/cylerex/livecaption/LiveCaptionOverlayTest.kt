/*
 * Checks the caption overlay by starting a real LiveCaptionService through TestHost.Caption.
 * Speech answers are pushed straight into its LcServiceImpl with impl() and result(). The test
 * then idles the main looper and reads the overlay's caption text and the listener's texts. The
 * language tests also drive the second window that holds the language list, and tearDown ends each
 * test's caption and resets the timeouts.
 */
package com.cylerex.livecaption

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.cylerex.livecaption.TestHost.Caption
import com.cylerex.livecaption.TestHost.Pcm
import com.cylerex.livecaption.TestHost.app
import com.cylerex.livecaption.TestHost.idleUntil
import com.cylerex.livecaption.TestHost.impl
import com.cylerex.livecaption.TestHost.result
import com.cylerex.livecaption.inner.float_.LiveCaptionFloatHelper
import com.cylerex.livecaption.inner.util.RecTransHelper
import com.cylerex.livecaption.open.LiveCaptionSdk
import com.cylerex.livecaption.open.LiveCaptionService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LiveCaptionOverlayTest {

    @After
    fun tearDown() = TestHost.stopRunning()

    /**
     * Advances the main looper by 400 ms by default, so posted and delayed overlay work runs
     * before any text is read.
     */
    private fun idle(ms: Long = 400) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Feeds silence to the recorder, then waits up to 5 s for the overlay window.
     */
    private fun started(): Caption {
        Pcm(16000)
        val caption = Caption()
        assertTrue(idleUntil { caption.overlay() != null })
        return caption
    }

    @Test
    fun interimIsDebouncedReplacedOnlyByLaterOrMoreStableAndDroppedByFinal() {
        val caption = started()
        val impl = impl(caption.service)
        // A and B arrive within one idle: only B is shown, and A never reaches the listener.
        impl.onReceive(result("A", false, 2, 0.5f))
        impl.onReceive(result("B", false, 3, 0.5f))
        idle()
        assertEquals("B", caption.shown())
        assertFalse(caption.heard.contains("A"))
        // C ends earlier (1 s against 3 s) despite its higher stability, and D ties B on both end
        // time and stability, so neither replaces B.
        impl.onReceive(result("C", false, 1, 0.9f))
        impl.onReceive(result("D", false, 3, 0.5f))
        idle()
        assertEquals("B", caption.shown())
        // E has the same end time as B, but its stability of 0.9 beats 0.5, so E replaces B.
        impl.onReceive(result("E", false, 3, 0.9f))
        idle()
        assertEquals("E", caption.shown())
        // The final F at the same second drops the interim G from the overlay, and F is the
        // listener's last text.
        impl.onReceive(result("G", false, 4, 0.9f))
        impl.onReceive(result("F", true, 4))
        idle()
        assertEquals("F", caption.shown())
        assertEquals("F", caption.heard.last())
    }

    @Test
    fun streamResetCollapsesTrimsAndSpacesTheText() {
        val caption = started()
        val impl = impl(caption.service)
        // Finals within one stream are appended directly, while a result after onCompleted starts
        // a new stream joined by one space: x then z gives "$x z".
        val x = "x".repeat(150)
        impl.onReceive(result(x, true, 1))
        impl.onCompleted()
        impl.onReceive(result("z", true, 1))
        idle()
        assertEquals("$x z", caption.shown())
        val y = "y".repeat(10000)
        impl.onReceive(result(y, true, 2))
        impl.onCompleted()
        impl.onReceive(result("z", true, 1))
        idle()
        // The 10152-character run of x, space, z and y loses its first 3333 characters (10000 /
        // 3), and then the new stream's z follows after a space.
        val expected = "$x z$y".substring(10000 / 3) + " z"
        assertEquals(expected, caption.shown())
        assertEquals(expected, caption.heard.last())
    }

    @Test
    fun resultsBeforeTheStartOrAfterDismissalAreIgnored() {
        val caption = started()
        val impl = impl(caption.service)
        // Once stopped, a late final brings back no overlay and adds nothing for the listener.
        caption.stop()
        val heard = caption.heard.size
        impl.onReceive(result("late", true, 9))
        idle()
        assertTrue(TestHost.overlays(caption.service).isEmpty())
        // A service started with an empty Intent holds no grant and ignores an early result.
        val unstarted = Robolectric.buildService(LiveCaptionService::class.java, Intent()).create().startCommand(0, 1).get()
        impl(unstarted).onReceive(result("early", true, 9))
        idle()
        assertTrue(TestHost.overlays(unstarted).isEmpty())
        assertEquals(heard, caption.heard.size)
    }

    @Test
    fun startWhileADismissalIsQueuedKeepsTheListenerFed() {
        val caption = started()
        // The dismissal and the start are queued together; after idling, the new session must
        // still feed the listener.
        RecTransHelper.dismiss()
        RecTransHelper.start()
        idle()
        impl(caption.service).onReceive(result("again", true, 1))
        idle()
        assertEquals("again", caption.heard.last())
    }

    @Test
    fun dragMovesTheOverlay() {
        val root = started().overlay()!!
        val container = root.findViewById<View>(R.id.lc_floating_container)
        // The finger rises from y 500 to 440 over two moves, and the window's y ends at 60.
        container.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 500f, 0))
        container.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10f, 460f, 0))
        container.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 10f, 440f, 0))
        assertEquals(60, (root.layoutParams as WindowManager.LayoutParams).y)
    }

    @Test
    fun voiceAnimatesUntilSilence() {
        LiveCaptionSdk.SPEECH_TIMEOUT_MUTE = 150
        // Sets mute to 150 ms and holds back an 800 ms tone, so the animation check starts from
        // silence.
        val pcm = Pcm(16000, 800 to 8000, held = true)
        val caption = Caption()
        val voice = { caption.overlay()?.findViewById<LottieAnimationView>(R.id.lc_voice_iv) }
        assertTrue(idleUntil { voice() != null })
        pcm.play()
        // The voice loops the animation; Robolectric reports a loop's repeat count as 1.
        assertTrue(idleUntil { voice()!!.repeatCount != 0 })
        // Once 150 ms of silence follows the tone, the loop stops and the count returns to 0.
        assertTrue(idleUntil { voice()!!.repeatCount == 0 })
    }

    @Test
    fun pickedLanguageIsSavedShownAndSentWithTheAudio() {
        val sp = app.getSharedPreferences("lc_sp_language", Context.MODE_PRIVATE)
        // The stored list runs German, French, English, but the rows are expected in alphabetical
        // order.
        sp.edit().putString("lc_key_language_list", """{"code":1000,"message":"ok","data":[""" +
            """{"name":"German","code":"de"},{"name":"French","code":"fr"},{"name":"English","code":"en"}]}""").commit()
        LiveCaptionSdk.SPEECH_TIMEOUT_MUTE = 150
        val pcm = Pcm(16000, 300 to 8000, held = true)
        val caption = Caption(translateCode = "de")
        assertTrue(idleUntil { caption.overlay() != null })
        val root = caption.overlay()!!
        root.findViewById<View>(R.id.lc_language_tv_click).performClick()
        // The language list opens as a second window beside the caption overlay.
        assertTrue(idleUntil { TestHost.overlays(caption.service).size == 2 })
        val list = TestHost.overlays(caption.service)[1].findViewById<RecyclerView>(R.id.lc_float_language_list)
        idle()
        val items = (0 until list.childCount).map { list.getChildAt(it) as TextView }
        assertEquals(listOf("English", "French", "German"), items.map { it.text.toString() })
        assertTrue(items[0].isSelected)
        // Picking French hides the list window, relabels the overlay and stores fr as the current
        // language.
        items[1].performClick()
        assertEquals(View.GONE, list.rootView.visibility)
        assertEquals("French", root.findViewById<TextView>(R.id.lc_language_tv).text.toString())
        assertEquals("fr", sp.getString("lc_key_language_current", null))
        // Reopening reuses the same window instead of adding one, and the French row is now
        // marked.
        root.findViewById<View>(R.id.lc_language_tv_click).performClick()
        idle()
        assertEquals(View.VISIBLE, list.rootView.visibility)
        assertEquals(2, TestHost.overlays(caption.service).size)
        assertEquals(listOf(false, true, false), (0 until list.childCount).map { list.getChildAt(it).isSelected })
        list.getChildAt(1).performClick()
        pcm.play()
        assertTrue(idleUntil { caption.heard.lastOrNull() == "[de] [fr] 0.40 s of sound, peak 24%. " })
        // The next audio goes out with languageCode fr, the language just picked.
        assertEquals("fr", ShadowSpeechService.sent.last().languageCode)
    }

    @Test
    fun languageListIsFilledWhenTheOverlayIsShownAgain() {
        val helper = LiveCaptionFloatHelper()
        helper.initData(app)
        // Runs two rounds, so the second show after a dismiss must fill the list again.
        repeat(2) {
            helper.showStart(app)
            idle()
            TestHost.overlays().last().findViewById<View>(R.id.lc_language_tv_click).performClick()
            idle()
            assertTrue(TestHost.overlays().last().findViewById<RecyclerView>(R.id.lc_float_language_list).childCount > 0)
            helper.dismiss()
            idle()
        }
    }

    @Test
    fun languageListFromTheSpeechServiceIsStored() {
        val caption = started()
        val sp = app.getSharedPreferences("lc_sp_language", Context.MODE_PRIVATE)
        // The service fetches the language list, and the stored JSON includes a "yo" entry.
        assertTrue(idleUntil { sp.getString("lc_key_language_list", null) != null })
        val stored = sp.getString("lc_key_language_list", null)!!
        assertTrue(stored.contains("\"code\":\"yo\""))
        caption.overlay()!!.findViewById<View>(R.id.lc_language_tv_click).performClick()
        idle()
        val list = TestHost.overlays(caption.service)[1].findViewById<RecyclerView>(R.id.lc_float_language_list)
        // Counts entries by splitting on the quoted code key, so three entries give four parts;
        // the numeric top-level code does not match the key.
        assertEquals(stored.split("\"code\":\"").size - 1, list.adapter!!.itemCount)
    }
}
