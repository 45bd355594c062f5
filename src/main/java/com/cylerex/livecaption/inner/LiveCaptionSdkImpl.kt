/*
 * Holds the settings and session state used to start and stop live captioning. init stores the
 * key, the secret and an optional error callback. startLiveCaption first checks permissions and
 * remembers an Activity context weakly. It then opens LiveCaptionActivity when no screen-capture
 * result is given, or starts LiveCaptionService in the foreground when one is. onActivityResult
 * turns a granted RESULT_CODE_AUDIO result into a service start from that remembered Activity.
 * stopLiveCaption and destroy send a stop intent and drop the reference, and failures go to the
 * ICallback instead of being thrown.
 */
package com.cylerex.livecaption.inner

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.os.Build
import android.provider.Settings
import androidx.annotation.RequiresApi
import androidx.core.content.ContextCompat
import com.cylerex.livecaption.open.ICallback
import com.cylerex.livecaption.open.LiveCaptionActivity
import com.cylerex.livecaption.open.LiveCaptionSdk
import com.cylerex.livecaption.open.LiveCaptionService
import com.cylerex.livecaption.open.LiveCaptionUtil
import com.cylerex.livecaption.open.RecTranslateListener
import java.lang.ref.WeakReference

/**
 * Callers must be on API level Q or higher, since the class is annotated for Q and above.
 */
@RequiresApi(Build.VERSION_CODES.Q)
class LiveCaptionSdkImpl {
    /**
     * Both stay empty until init runs, and the getters below return whatever init last stored.
     */
    private var mAppKey: String = ""
    private var mAppSecret: String = ""
    /**
     * Every failure path calls this with ?., so when it is null the error is only logged.
     */
    private var mICallback: ICallback? = null
    /**
     * Held weakly so the SDK does not keep a finished Activity alive; onActivityResult can start
     * the service only through this reference.
     */
    private var mActivity: WeakReference<Activity>? = null
    //翻译语言
    private var mLanguageCode: String? = null
    //翻译方式
    private var mTranslateCode: String? = null

    /**
     * Only the listener overload of startLiveCaption sets this; destroy clears it but
     * stopLiveCaption does not.
     */
    private var mRecTranslateListener: RecTranslateListener? = null

    /**
     * Each call replaces the earlier values, and calling it without a callback clears the previous
     * one.
     */
    fun init(appKey : String, appSecret : String, callback: ICallback? = null) {
        mAppKey = appKey
        mAppSecret = appSecret
        mICallback = callback
    }

    /**
     * This overload checks RECORD_AUDIO and then overlay permission, and stops at the first
     * failure. It leaves the stored language, translate code and listener untouched, so values
     * from an earlier call to the other overload remain.
     */
    fun startLiveCaption(context: Context, mediaProjectionIntent: Intent? = null, audioType: Int, audioSource: Int = MediaRecorder.AudioSource.VOICE_DOWNLINK, translateCode: String) {
        if (!checkPermission(context)) {
            Log.e("LiveCaptionSdk", "startLiveCaption failed. lost permission:android.permission.RECORD_AUDIO!")
            mICallback?.callback(LiveCaptionSdk.ERROR_CODE_PERMISSION_RECORD_AUDIO_DISABLE, "Please open android.permission.RECORD_AUDIO first.")
            return
        }
        // Only this overload requires overlay permission; the listener overload skips this check.
        if (!Settings.canDrawOverlays(context)) {
            Log.e("LiveCaptionSdk", "startLiveCaption failed. can't draw overlays!")
            mICallback?.callback(LiveCaptionSdk.ERROR_CODE_PERMISSION_SYSTEM_ALERT_WINDOW_DISABLE, "Please open android.permission.SYSTEM_ALERT_WINDOW first.")
            return
        }
        try {
            // A non-Activity context leaves any earlier stored Activity in place.
            if (context is Activity) mActivity = WeakReference(context)
            // With no capture result, the Activity is opened to obtain one; with a result, the
            // service starts directly and receives RESULT_OK as its code.
            if(mediaProjectionIntent == null) {
                Log.i("LiveCaptionSdk", "startLiveCaption, no mediaProjectionIntent")
                val intent = Intent(context, LiveCaptionActivity::class.java)
                // This flag is needed when the context is not an Activity, because starting an
                // Activity from another kind of context requires a new task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.putExtra("audioType", audioType)
                intent.putExtra("audioSource", audioSource)
                intent.putExtra("extra_translate_code", translateCode)
                context.startActivity(intent)
            } else {
                Log.i("LiveCaptionSdk", "startLiveCaption, has mediaProjectionIntent")
                val serviceIntent = Intent(context, LiveCaptionService::class.java).apply {
                    putExtra("code", Activity.RESULT_OK)
                    putExtra("data", mediaProjectionIntent)
                    putExtra("audioType", audioType)
                    putExtra("audioSource", audioSource)
                    putExtra("extra_translate_code", translateCode)
                }
                // Android requires a service started this way to call startForeground soon after
                // it starts.
                context.startForegroundService(serviceIntent)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // Cleared so that a later onActivityResult reports "content is null" instead of
            // starting the service.
            mActivity = null
            Log.e("LiveCaptionSdk", "startLiveCaption failed. Exception!", e)
            mICallback?.callback(LiveCaptionSdk.ERROR_CODE_UNKNOWN, e.message)
        }
    }

    /**
     * 开始字幕录制
     * @param context 上下文
     * @param mediaProjectionIntent 录屏授权结果，为空时先打开LiveCaptionActivity
     * @param audioType 录制音频的方式
     * @param audioSource 录制音频的来源
     * @param languageCode 用户选择的可翻译语言
     * @param translateCode 翻译方式
     * @param recTranslateListener 回调。可以将需要展示的字幕，通过该接口，传递出来
     */
    fun startLiveCaption(context: Context, mediaProjectionIntent: Intent? = null, audioType: Int, audioSource: Int = MediaRecorder.AudioSource.VOICE_DOWNLINK, languageCode: String, translateCode: String, recTranslateListener: RecTranslateListener) {
        // Unlike the other overload, this one skips the overlay check. It stores the language,
        // translate code and listener before trying to start, so they stay set even if the start
        // throws.
        if (!checkPermission(context)) {
            Log.e("LiveCaptionSdk", "startLiveCaption failed. lost permission:android.permission.RECORD_AUDIO!")
            mICallback?.callback(LiveCaptionSdk.ERROR_CODE_PERMISSION_RECORD_AUDIO_DISABLE, "Please open android.permission.RECORD_AUDIO first.")
            return
        }
        this.mLanguageCode = languageCode
        this.mTranslateCode = translateCode
        this.mRecTranslateListener = recTranslateListener
        try {
            if (context is Activity) mActivity = WeakReference(context)
            if(mediaProjectionIntent == null) {
                Log.i("LiveCaptionSdk", "startLiveCaption, no mediaProjectionIntent")
                val intent = Intent(context, LiveCaptionActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.putExtra("audioType", audioType)
                intent.putExtra("audioSource", audioSource)
                // The language code is the only extra beyond those the other overload sends.
                intent.putExtra("extra_language_code", languageCode)
                intent.putExtra("extra_translate_code", translateCode)
                context.startActivity(intent)
            } else {
                Log.i("LiveCaptionSdk", "startLiveCaption, has mediaProjectionIntent")
                val serviceIntent = Intent(context, LiveCaptionService::class.java).apply {
                    putExtra("code", Activity.RESULT_OK)
                    putExtra("data", mediaProjectionIntent)
                    putExtra("audioType", audioType)
                    putExtra("audioSource", audioSource)
                    putExtra("extra_language_code", languageCode)
                    putExtra("extra_translate_code", translateCode)
                }
                context.startForegroundService(serviceIntent)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            mActivity = null
            Log.e("LiveCaptionSdk", "startLiveCaption failed. Exception!", e)
            mICallback?.callback(LiveCaptionSdk.ERROR_CODE_UNKNOWN, e.message)
        }
    }

    /**
     * Only RESULT_CODE_AUDIO is handled and other request codes are ignored; a refused consent is
     * logged but not reported through the callback.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            LiveCaptionSdk.RESULT_CODE_AUDIO -> {
                // 授权成功后开启服务
                if(resultCode == Activity.RESULT_OK) {
                    // The Activity that startLiveCaption was called with is held weakly and may
                    // already be gone.
                    val activity = mActivity?.get()
                    if (activity != null) {
                        val serviceIntent = Intent(activity, LiveCaptionService::class.java).apply {
                            putExtra("code", resultCode)
                            putExtra("data", data)
                        }
                        // This service start carries only the code and data; the service takes the
                        // translate code that startLiveCaption stored.
                        activity.startForegroundService(serviceIntent)
                    } else {
                        Log.e("LiveCaptionSdk", "onActivityResult, content is null:${mActivity?.get() == null}")
                        mICallback?.callback(LiveCaptionSdk.ERROR_CODE_UNKNOWN, "content is null")
                    }
                } else {
                    Log.e("LiveCaptionSdk", "onActivityResult, requestCode is ${requestCode}, resultCode is ${resultCode}")
                }
            }
        }
    }

    /**
     * Uses the given context rather than the stored Activity, so it can stop the service after the
     * Activity is gone. The listener and codes are kept for the next start.
     */
    fun stopLiveCaption(context: Context) {
        stopService(context)
        mActivity?.clear()
        mActivity = null
    }

    fun destroy() {
        // The stop intent is sent only while the stored Activity is still alive; after a start
        // from a non-Activity context, destroy sends nothing.
        mActivity?.get()?.let { stopService(it) }
        mActivity?.clear()
        mActivity = null
        mRecTranslateListener = null
    }

    /**
     * Does not call Context.stopService; it delivers an intent flagged lc_click_notification to
     * the service and leaves the shutdown to how the service handles that extra.
     */
    private fun stopService(context: Context) {
        val serviceIntent = Intent(context, LiveCaptionService::class.java).apply {
            putExtra("lc_click_notification", true)
        }
        context.startService(serviceIntent)
    }

    /**
     * Returns true only when every entry in PERMISSIONS_REQUIRED is granted, and an empty list
     * also yields true.
     */
    internal fun checkPermission(context: Context): Boolean {
        return LiveCaptionUtil.PERMISSIONS_REQUIRED.all {
            ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        }
    }

    internal fun getAppKey(): String {
        return mAppKey
    }

    internal fun getAppSecret(): String {
        return mAppSecret
    }

    internal fun callback(): ICallback? {
        return mICallback
    }

    /**
     * Null until the listener overload of startLiveCaption runs, and again after destroy.
     */
    internal fun recTranslateListener(): RecTranslateListener? {
        return this.mRecTranslateListener
    }

    /**
     * 获取"LiveCaptionSdk#startLiveCaption", languageCode参数的值
     */
    internal fun getLanguageCode(): String? {
        return this.mLanguageCode
    }

    /**
     * 获取"LiveCaptionSdk#startLiveCaption", translateCode参数的值
     */
    internal fun getTranslateCode(): String? {
        return this.mTranslateCode
    }
}
