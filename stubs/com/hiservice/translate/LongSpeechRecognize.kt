/*
 * Stand-in for the cloud speech-to-text-and-translate service, which can't be had here and which
 * no served package can be. It recognizes no words: it answers from the LINEAR16 mono audio it is
 * sent, describing each session's audio (its length and peak level) marked with the requested
 * language; the translation is that transcript marked with the translate code.
 */
package com.hiservice.translate

import com.google.gson.Gson
import com.hiservice.translate.longrecognize.Alternative
import com.hiservice.translate.longrecognize.AudioInfo
import com.hiservice.translate.longrecognize.AudioToTextInfo
import com.hiservice.translate.longrecognize.InfoResult
import com.hiservice.translate.longrecognize.ResultEndTime
import com.hiservice.translate.longrecognize.interfaces.IReceiveStream
import java.util.Locale
import kotlin.math.abs
import kotlin.math.max

private class Session(val stream: IReceiveStream) {
    var bytes = 0L
    var peak = 0
    var last: AudioInfo? = null

    fun add(info: AudioInfo) {
        val audio = info.audioContent
        for (i in 0 until audio.size - 1 step 2) {
            val sample = ((audio[i + 1].toInt() shl 8) or (audio[i].toInt() and 0xff)).toShort()
            peak = max(peak, abs(sample.toInt()))
        }
        bytes += audio.size
        last = info
    }

    fun result(isFinal: Boolean): AudioToTextInfo {
        val info = last!!
        val nanos = bytes * 1_000_000_000L / (2L * info.sampleRateHertz)
        val text = String.format(
            Locale.ROOT, "%.2f s of sound, peak %d%%. ", nanos / 1e9, peak * 100 / Short.MAX_VALUE
        )
        val transcript = "[${info.languageCode}] $text"
        val alternative = Alternative(transcript, "[${info.translateCode}] $transcript")
        val end = ResultEndTime(nanos / 1_000_000_000L, nanos % 1_000_000_000L)
        return AudioToTextInfo(listOf(InfoResult(listOf(alternative), isFinal, null, end)))
    }
}

private var session: Session? = null

/**
 * Opens a session whose results go to the given stream.
 */
fun longSpeechRecognizeStart(receiveStream: IReceiveStream) {
    session = Session(receiveStream)
}

/**
 * Adds the audio to the open session and, with interimResults, answers with the session so far.
 */
fun longSpeechRecognizeSend(appKey: String, audioInfo: AudioInfo) {
    val current = session ?: throw IllegalStateException("no open session")
    current.add(audioInfo)
    if (audioInfo.interimResults) {
        current.stream.onReceive(current.result(false))
    }
}

/**
 * Closes the session: one final result for all of its audio, then onCompleted.
 */
fun longSpeechRecognizeStop() {
    val current = session ?: return
    session = null
    if (current.bytes > 0) {
        current.stream.onReceive(current.result(true))
    }
    current.stream.onCompleted()
}

/**
 * The languages the service takes, from the JVM's locale data.
 */
fun obtainSpeechToTextSupportLanguage(): String {
    val data = Locale.getISOLanguages()
        .map { mapOf("name" to Locale.forLanguageTag(it).getDisplayLanguage(Locale.ENGLISH), "code" to it) }
        .filter { it["name"] != it["code"] }
    return Gson().toJson(mapOf("code" to 1000, "data" to data, "message" to "success"))
}
