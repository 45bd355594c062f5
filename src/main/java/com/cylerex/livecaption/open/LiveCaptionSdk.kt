/*
 * Public entry point: one lazily created instance holds a single LiveCaptionSdkImpl and forwards
 * start, stop, activity result and destroy calls to it. init must be called first; until then each
 * forwarding call does nothing. The companion object also holds global settings, audio type flags
 * and error codes for callers.
 */
package com.cylerex.livecaption.open

import android.content.Context
import android.content.Intent
import android.media.MediaRecorder
import android.os.Build
import androidx.annotation.Keep
import androidx.annotation.RequiresApi
import com.cylerex.livecaption.inner.LiveCaptionSdkImpl

@Keep
@RequiresApi(Build.VERSION_CODES.Q)
class LiveCaptionSdk {

    companion object {
        const val TAG = "LiveCaptionSdk"
        /**
         * Each type value is a distinct single bit.
         */
        const val LIVE_CAPTION_TYPE_NORMAL_AUDIO = 0x2
        const val LIVE_CAPTION_TYPE_PHONE_CALL = 0x4
        const val LIVE_CAPTION_TYPE_VOICE_CALL = 0x8
        const val LIVE_CAPTION_TYPE_RATE_16 = 0x10
        const val LIVE_CAPTION_TYPE_RATE_8 = 0x20

        /**
         * 默认是false,打印调试为true;
         * EN: false by default, print debugging is true
         */
        @JvmField
        @Keep
        var DEBUG = false

        @Keep
        const val RESULT_CODE_AUDIO = 10


        /*
         * 说话超时时长
         */
        @JvmField
        @Keep
        var SPEECH_TIMEOUT_MUTE: Long? = null

        /*
         * 讲演模式时长
         */
        @JvmField
        @Keep
        var SPEECH_TIMEOUT_MAX_DURATION: Long? = null

        const val ERROR_CODE_PERMISSION_SYSTEM_ALERT_WINDOW_DISABLE = -100

        const val ERROR_CODE_PERMISSION_RECORD_AUDIO_DISABLE = -101

        const val ERROR_CODE_APP_KEY = -102

        const val ERROR_CODE_APP_SECRET = -103

        const val ERROR_CODE_UNKNOWN = -109

        /**
         * Created once under a lock on first access; every caller shares this instance and the
         * implementation it holds.
         */
        @JvmStatic
        val instance by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            LiveCaptionSdk()
        }
    }

    var isShowFloatWindow: Boolean? = null

    private var mLiveCaptionSdkImpl: LiveCaptionSdkImpl? = null

    /**
     * Read inside the module, for example by RecTransHelper to reach the translate listener; null
     * before init.
     */
    internal val impl: LiveCaptionSdkImpl?
        get() = mLiveCaptionSdkImpl

    fun init(
        appKey: String,
        appSecret: String,
        callback: ICallback? = null
    ) {
        // A later call sets its values on the same implementation, so its start state is kept.
        val impl = mLiveCaptionSdkImpl ?: LiveCaptionSdkImpl()
        impl.init(appKey, appSecret, callback)
        this.mLiveCaptionSdkImpl = impl
    }

    /**
     * Does nothing before init. mediaProjectionIntent may be null, and audioType and audioSource
     * default to normal audio and the voice downlink source.
     */
    fun startLiveCaption(
        context: Context,
        mediaProjectionIntent: Intent? = null,
        audioType: Int = LIVE_CAPTION_TYPE_NORMAL_AUDIO,
        audioSource: Int = MediaRecorder.AudioSource.VOICE_DOWNLINK,
        languageCode: String,
        translateCode: String,
        recTranslateListener: RecTranslateListener
    ) {
        mLiveCaptionSdkImpl?.startLiveCaption(
            context,
            mediaProjectionIntent,
            audioType,
            audioSource,
            languageCode,
            translateCode,
            recTranslateListener
        )
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        mLiveCaptionSdkImpl?.onActivityResult(requestCode, resultCode, data)
    }

    fun stopLiveCaption(context: Context) {
        mLiveCaptionSdkImpl?.stopLiveCaption(context)
    }

    /**
     * The implementation reference is kept after destroy, so later calls still reach it.
     */
    fun destroy() {
        mLiveCaptionSdkImpl?.destroy()
    }

}
