/*
 * Stand-in for the cloud speech-to-text-and-translate service's request and result types, which
 * can't be had here (see LongSpeechRecognize.kt): only the members the SDK uses.
 */
package com.hiservice.translate.longrecognize

class AudioInfo(
    val encoding: String,
    val sampleRateHertz: Int,
    val languageCode: String,
    val translateCode: String,
    val enableWordTimeOffsets: Boolean,
    val audioContent: ByteArray,
    val interimResults: Boolean
)

class AudioToTextInfo(val results: List<InfoResult>?)

class InfoResult(
    val alternatives: List<Alternative>?,
    val isFinal: Boolean?,
    val stability: Float?,
    val resultEndTime: ResultEndTime?
)

class Alternative(val transcript: String?, val translationScript: String?)

class ResultEndTime(val seconds: Long?, val nanos: Long?)
