/*
 * Extension functions that route long-running speech recognition through the hiservice translate
 * calls. Start registers the stream receiver. Send wraps each audio chunk and its settings in an
 * AudioInfo tagged with this connection's appKey. Stop ends the session.
 */
package com.cylerex.livecaption.inner.service

import androidx.annotation.Keep
import com.hiservice.translate.longSpeechRecognizeSend
import com.hiservice.translate.longSpeechRecognizeStart
import com.hiservice.translate.longSpeechRecognizeStop
import com.hiservice.translate.longrecognize.AudioInfo
import com.hiservice.translate.longrecognize.interfaces.IReceiveStream

@Keep
fun HiServiceConnection.longSpeech2TextStart(receiveStream : IReceiveStream){
    longSpeechRecognizeStart(receiveStream)
}
@Keep
fun HiServiceConnection.longSpeech2TextSend(
    encoding: String,
    sampleRateHertz: Int,
    languageCode: String,
    translateCode: String,
    enableWordTimeOffsets: Boolean,
    audioContent: ByteArray,
    interimResults: Boolean
){
    // The recognition settings are repeated with every chunk rather than fixed at start.
    longSpeechRecognizeSend(appKey, AudioInfo(encoding, sampleRateHertz, languageCode,
        translateCode, enableWordTimeOffsets, audioContent, interimResults))
}
@Keep
fun HiServiceConnection.longSpeech2TextStop(){
    longSpeechRecognizeStop()
}
