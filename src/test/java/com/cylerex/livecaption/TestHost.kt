package com.cylerex.livecaption

import android.app.Application
import android.content.Context
import android.content.Intent
import android.media.projection.IMediaProjection
import android.os.Binder
import android.os.Bundle
import android.os.IInterface
import android.os.Looper
import android.os.SystemClock
import android.view.View
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.shadows.ShadowAudioRecord
import java.lang.reflect.Proxy
import java.time.Duration
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** The host's side of the SDK under Robolectric: the user's grant, the audio, the windows. */
object TestHost {
    val app: Application get() = RuntimeEnvironment.getApplication()

    /** The result the screen-capture consent gives on OK: a projection token from the system. */
    fun grant(): Intent {
        val binder = Binder()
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
        binder.attachInterface(projection, IMediaProjection::class.java.name)
        return Intent().putExtras(Bundle().apply {
            putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder)
        })
    }

    fun overlays(context: Context = app): List<View> =
        Shadow.extract<ShadowWindowManagerImpl>(context.getSystemService(Context.WINDOW_SERVICE)).views

    /** Runs the main looper until the condition holds, as the device would while threads work. */
    fun idleUntil(timeoutMs: Long = 5000, condition: () -> Boolean): Boolean {
        val end = System.nanoTime() + timeoutMs * 1_000_000
        while (System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (condition()) return true
            Thread.sleep(10)
        }
        return false
    }

    /**
     * Plays 16-bit PCM to every AudioRecord: each part is (milliseconds, amplitude), a square wave
     * of that amplitude (0 is silence); then silence. Reads advance the clock by the audio they
     * return, and, paced, also take that long.
     */
    class Pcm(private val rate: Int, private val paced: Boolean, vararg parts: Pair<Int, Int>) :
        ShadowAudioRecord.AudioRecordSource {
        private val samples: ShortArray
        private var position = 0
        @Volatile var bytesRead = 0L

        init {
            val list = ArrayList<Short>()
            for ((ms, amplitude) in parts) {
                repeat(rate * ms / 1000) { list.add((if (it % 20 < 10) amplitude else -amplitude).toShort()) }
            }
            samples = list.toShortArray()
        }

        override fun readInByteArray(audioData: ByteArray, offset: Int, size: Int, block: Boolean): Int {
            val buffer = ByteBuffer.wrap(audioData, offset, size).order(ByteOrder.LITTLE_ENDIAN)
            for (i in 0 until size / 2) {
                buffer.putShort(if (position < samples.size) samples[position] else 0)
                position++
            }
            val ms = size / 2 * 1000L / rate
            if (paced) Thread.sleep(ms) else Thread.sleep(1)
            bytesRead += size
            return size
        }

        fun install() = ShadowAudioRecord.setSourceProvider { this }
    }
}
