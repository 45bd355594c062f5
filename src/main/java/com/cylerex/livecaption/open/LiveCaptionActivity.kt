/*
 * Transparent, animation-free activity that asks the user for screen capture consent. When consent
 * is granted, it starts LiveCaptionService in the foreground with the consent data and the audio
 * and language settings from its own launch intent. The request is launched in onCreate and its
 * result is handled by onActivityResultX. The activity then finishes itself shortly after either
 * outcome.
 */
package com.cylerex.livecaption.open

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.MediaRecorder
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.WindowManager
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import com.cylerex.livecaption.inner.Log

@RequiresApi(Build.VERSION_CODES.Q)
open class LiveCaptionActivity : AppCompatActivity() {

    /**
     * Registered as a field so it exists before the activity is started, as the result API
     * requires. The activity closes 300 ms after any result, granted or not.
     */
    private val activityLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result: ActivityResult ->
        onActivityResultX(result.resultCode, result.data)
        Handler(Looper.getMainLooper()).postDelayed({
            finish()
        }, 300)
    }

    private var audioType: Int = 0
    private var audioSource:Int = MediaRecorder.AudioSource.VOICE_DOWNLINK
    private var languageCode:String? = null
    private var translateCode:String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        overridePendingTransition(0,0)
        // Window styling is applied before super.onCreate; subclasses can replace it by overriding
        // setTranslate.
        setTranslate()
        super.onCreate(savedInstanceState);
        val mp = getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        // The result is delivered after onCreate returns, so the extras read below are already in
        // the fields when onActivityResultX copies them.
        activityLauncher.launch(mp.createScreenCaptureIntent())
        val intent: Intent? = this.intent
        // Missing extras keep the defaults, audio type 0 and the voice downlink source, and the
        // language codes stay null.
        audioType = intent?.getIntExtra("audioType", audioType) ?: audioType
        audioSource = intent?.getIntExtra("audioSource", audioSource) ?: audioSource
        languageCode = intent?.getStringExtra("extra_language_code")
        translateCode = intent?.getStringExtra("extra_translate_code")
    }

    override fun onPause() {
        super.onPause()
        overridePendingTransition(0,0)
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(0,0)
    }

    open fun setTranslate(){
        val mWindow = this.window

        if (mWindow != null) {
            mWindow.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            mWindow.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            mWindow.addFlags(
                WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS
            )
            mWindow.statusBarColor = Color.TRANSPARENT
        }
    }

    /**
     * Passes the extras on under the same keys, plus the result code as code and the consent
     * intent as data; a refused request is only logged.
     */
    private fun onActivityResultX(resultCode: Int, data: Intent?) {
        if (resultCode == RESULT_OK) {
            val intent = Intent(this, LiveCaptionService::class.java)
            intent.putExtra("code", resultCode)
            intent.putExtra("data",data)
            intent.putExtra("audioType",audioType)
            intent.putExtra("audioSource",audioSource)
            intent.putExtra("extra_language_code",languageCode)
            intent.putExtra("extra_translate_code",translateCode)
            startForegroundService(intent)
        } else {
            Log.e(LiveCaptionSdk.TAG, "onActivityResult, resultCode is $resultCode")
        }
    }
}
