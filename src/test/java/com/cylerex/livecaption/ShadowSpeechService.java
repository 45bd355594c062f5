/*
 * Shadows the static longSpeechRecognizeSend, so each AudioInfo the SDK sends is added to sent and
 * then passed to the real method, which keeps the speech service's answers flowing. The list is
 * static and shared by all tests, and TestHost.Caption clears it at each start.
 */
package com.cylerex.livecaption;

import static org.robolectric.util.reflector.Reflector.reflector;

import com.hiservice.translate.longrecognize.AudioInfo;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

/** Records the audio that the SDK sends to the speech service, then hands it on. */
@Implements(className = "com.hiservice.translate.LongSpeechRecognizeKt")
public class ShadowSpeechService {
    static final List<AudioInfo> sent = new CopyOnWriteArrayList<>();

    @Implementation
    protected static void longSpeechRecognizeSend(String appKey, AudioInfo audioInfo) {
        sent.add(audioInfo);
        reflector(SpeechService.class).longSpeechRecognizeSend(appKey, audioInfo);
    }

    @ForType(className = "com.hiservice.translate.LongSpeechRecognizeKt")
    interface SpeechService {
        @Static
        @Direct
        void longSpeechRecognizeSend(String appKey, AudioInfo audioInfo);
    }
}
