package com.cylerex.livecaption

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.media.AudioRecord
import android.media.projection.IMediaProjection
import android.os.Binder
import android.os.Bundle
import android.os.IInterface
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.cylerex.livecaption.inner.service.LcServiceImpl
import com.cylerex.livecaption.open.ICallback
import com.cylerex.livecaption.open.LiveCaptionSdk
import com.cylerex.livecaption.open.LiveCaptionService
import com.cylerex.livecaption.open.RecTranslateListener
import com.hiservice.translate.longrecognize.Alternative
import com.hiservice.translate.longrecognize.AudioToTextInfo
import com.hiservice.translate.longrecognize.InfoResult
import com.hiservice.translate.longrecognize.ResultEndTime
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/** The host's side of the SDK under Robolectric: the user's grant, the audio, the windows. */
object TestHost {
    val app: Application get() = RuntimeEnvironment.getApplication()

    /** The result the screen-capture consent gives on OK: a projection token from the system. */
    fun grant(): Intent {
        val binder = Binder()
        // Answers every projection call: the binder for asBinder, true for booleans, 0 for ints
        // and null otherwise.
        val projection = Proxy.newProxyInstance(
            IMediaProjection::class.java.classLoader, arrayOf(IMediaProjection::class.java)
        ) { _, method, _ ->
            when {
                method.name == "asBinder" -> binder
                method.returnType == Boolean::class.javaPrimitiveType -> true
                method.returnType == Int::class.javaPrimitiveType -> 0
                else -> null
            }
        } as IInterface
        // Attached locally, so queryLocalInterface returns the proxy and no remote call is needed.
        binder.attachInterface(projection, IMediaProjection::class.java.name)
        return Intent().putExtras(Bundle().apply {
            // The extra name from which the projection manager reads its token.
            putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder)
        })
    }

    fun overlays(context: Context = app): List<View> =
        Shadow.extract<ShadowWindowManagerImpl>(context.getSystemService(Context.WINDOW_SERVICE)).views

    /** Runs the main looper until the condition holds, as the device would while threads work. */
    fun idleUntil(timeoutMs: Long = 5000, condition: () -> Boolean): Boolean {
        // The timeout is wall-clock time. Each round idles 50 ms of looper time, then sleeps 10 ms
        // of real time for the workers.
        val end = System.nanoTime() + timeoutMs * 1_000_000
        while (System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (condition()) return true
            Thread.sleep(10)
        }
        return false
    }

    /**
     * Plays 16-bit PCM to every AudioRecord, in real time: each part is (milliseconds, amplitude),
     * a square wave of that amplitude (0 is silence); then silence. A read returns at most
     * readBytes when that is set. A held source plays silence until play().
     */
    class Pcm(
        private val rate: Int, vararg parts: Pair<Int, Int>, private val readBytes: Int = 0,
        @Volatile private var held: Boolean = false
    ) : ShadowAudioRecord.AudioRecordSource {
        private val samples: ShortArray
        private var position = 0
        @Volatile var bytesRead = 0L
        @Volatile var record: AudioRecord? = null

        init {
            val list = ArrayList<Short>()
            for ((ms, amplitude) in parts) {
                // rate * ms / 1000 samples, so 400 ms at 16000 Hz is 6400. The sign flips every 10
                // samples, a 20-sample period: 800 Hz at 16 kHz, or 400 Hz at 8 kHz.
                repeat(rate * ms / 1000) { list.add((if (it % 20 < 10) amplitude else -amplitude).toShort()) }
            }
            samples = list.toShortArray()
            // Every new AudioRecord reads from the latest Pcm. Its record is kept for the rate and
            // source checks.
            ShadowAudioRecord.setSourceProvider { record = it; this }
        }

        override fun readInByteArray(audioData: ByteArray, offset: Int, size: Int, block: Boolean): Int {
            // Two little-endian bytes per sample. An odd n leaves its last byte as it was.
            val n = if (readBytes > 0) minOf(size, readBytes) else size
            val buffer = ByteBuffer.wrap(audioData, offset, n).order(ByteOrder.LITTLE_ENDIAN)
            // While held or exhausted it writes zeros and does not move position.
            repeat(n / 2) { buffer.putShort(if (!held && position < samples.size) samples[position++] else 0) }
            // Sleeps for the audio's own length: 1600 bytes at 16 kHz is 800 samples, or 50 ms.
            Thread.sleep(n / 2 * 1000L / rate)
            bytesRead += n
            return n
        }

        fun play() {
            held = false
        }
    }

    /** A host app that starts captioning with a granted projection and runs the service it starts. */
    class Caption(
        audioType: Int = LiveCaptionSdk.LIVE_CAPTION_TYPE_NORMAL_AUDIO,
        translateCode: String = "fr"
    ) {
        val heard = CopyOnWriteArrayList<String>()
        val errors = CopyOnWriteArrayList<Int>()
        val controller: ServiceController<LiveCaptionService>
        val service: LiveCaptionService get() = controller.get()

        init {
            // Cleared so that each Caption counts only its own frames.
            ShadowSpeechService.sent.clear()
            shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
            LiveCaptionSdk.instance.init("key", "secret", object : ICallback {
                override fun callback(code: Int, message: String?) { errors.add(code) }
            })
            // A grant is passed in, so the start goes to the service with no consent activity.
            LiveCaptionSdk.instance.startLiveCaption(app, grant(), audioType, 1, "en", translateCode,
                object : RecTranslateListener {
                    override fun onRecTranslate(text: String) { heard.add(text) }
                })
            controller = Robolectric.buildService(LiveCaptionService::class.java, shadowOf(app).nextStartedService)
                .create().startCommand(0, 1)
            // Remembered so stopRunning can stop it after the test.
            running = this
        }

        fun overlay(): View? = overlays(service).firstOrNull()

        fun shown(): String? = overlay()?.findViewById<TextView>(R.id.lc_float_content)?.text?.toString()

        /** Hands the service an Intent that the SDK started it with, as the system would. */
        fun deliver(intent: Intent) {
            // Uses start ID 2, following the 1 of the first start.
            controller.withIntent(intent).startCommand(0, 2)
        }

        fun stop() {
            LiveCaptionSdk.instance.stopLiveCaption(app)
            // stopLiveCaption only starts the service with a stop intent, and delivering it here
            // does the stopping.
            deliver(shadowOf(app).nextStartedService)
            awaitWorkers()
            // Then half a second of looper time for the main-thread side of the stop.
            idleUntil(500) { false }
        }
    }

    var running: Caption? = null

    /** The caption service's own LcServiceImpl, the stream that the speech service answers. */
    fun impl(service: LiveCaptionService) = LiveCaptionService::class.java.getDeclaredField("mLcServiceImpl")
        .apply { isAccessible = true }.get(service) as LcServiceImpl

    /** A speech-service answer with one result, ending at the given second. */
    fun result(text: String, isFinal: Boolean, seconds: Long, stability: Float? = null) =
        AudioToTextInfo(listOf(InfoResult(listOf(Alternative("", text)), isFinal, stability, ResultEndTime(seconds, 0))))

    /** Waits until the service's recording and send threads are idle, so nothing of them reaches the next test. */
    fun awaitWorkers() {
        // Waits at most 2 s. It needs three idle checks in a row, 20 ms apart, so a short lull is
        // not taken for the end.
        val end = System.nanoTime() + 2_000_000_000
        var quiet = 0
        while (quiet < 3 && System.nanoTime() < end) {
            // Matches by name: the send thread and the default executor pool threads. Waiting or
            // ended counts as idle.
            val busy = Thread.getAllStackTraces().keys.any {
                (it.name == "send" || it.name.startsWith("pool-")) &&
                    it.state != Thread.State.WAITING && it.state != Thread.State.TERMINATED
            }
            quiet = if (busy) 0 else quiet + 1
            Thread.sleep(20)
        }
    }

    /** Ends the threads of a test's caption, and restores the timeouts. */
    fun stopRunning() {
        // A caption that the test already stopped is not stopped twice.
        running?.let { if (!shadowOf(it.service).isStoppedBySelf) it.stop() }
        awaitWorkers()
        running = null
        // Set back to null so later tests do not inherit these timeouts.
        LiveCaptionSdk.SPEECH_TIMEOUT_MUTE = null
        LiveCaptionSdk.SPEECH_TIMEOUT_MAX_DURATION = null
    }
}
