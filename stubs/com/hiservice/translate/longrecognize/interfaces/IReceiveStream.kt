/*
 * Stand-in for the cloud speech-to-text-and-translate service's result stream, which can't be
 * had here (see LongSpeechRecognize.kt).
 */
package com.hiservice.translate.longrecognize.interfaces

import com.hiservice.translate.longrecognize.AudioToTextInfo

interface IReceiveStream {
    fun onReceive(value: AudioToTextInfo?)
    fun onError(t: Throwable?)
    fun onCompleted()
}
