/*
 * Captures audio for live captions through a media projection and streams the voiced parts to a
 * long speech-to-text connection, then shows the returned results in a floating window and through
 * RecTransHelper. onStartCommand reads the start intent, puts the service in the foreground and
 * submits startImpl to a single-thread executor, where a read loop pulls PCM from an AudioRecord.
 * The loop only enqueues messages on a separate "send" HandlerThread; that thread opens, feeds and
 * closes the connection, so network calls stay off the read thread. The two threads share the
 * volatile mLoop flag and the atomic connectionStatus. Results come back through the
 * IReceiveStream callbacks onReceive, onCompleted and onError.
 */
package com.cylerex.livecaption.inner.service

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioPlaybackCaptureConfiguration
import android.media.AudioRecord
import android.media.MediaRecorder
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Message
import androidx.annotation.RequiresApi
import com.google.gson.Gson
import com.hiservice.translate.longrecognize.AudioToTextInfo
import com.hiservice.translate.longrecognize.InfoResult
import com.hiservice.translate.longrecognize.interfaces.IReceiveStream
import com.cylerex.livecaption.R
import com.cylerex.livecaption.inner.Log
import com.cylerex.livecaption.inner.float_.LcTxtInfo
import com.cylerex.livecaption.inner.float_.LiveCaptionFloatHelper
import com.cylerex.livecaption.inner.util.RecTransHelper
import com.cylerex.livecaption.open.LiveCaptionSdk
import com.cylerex.livecaption.open.LiveCaptionService
import java.nio.ByteBuffer
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

@RequiresApi(Build.VERSION_CODES.Q)
class LcServiceImpl(private val service: Service) : IReceiveStream {

    /**
     * Created in handleIntent from the app key; while it is null, startImpl does no recording at
     * all.
     */
    private var hiServiceConnection: HiServiceConnection? = null
    /**
     * Replaced with getEncoding's result once an AudioRecord initializes; sent with every audio
     * chunk.
     */
    private var reqEncoding: String = "AMR"
    /**
     * Set to the sample rate that initialized the recorder, so the server decodes chunks at the
     * rate they were captured.
     */
    private var reqSampleRateHertz: Int = 8000
    /**
     * Time of the last voiced chunk; 0 means no speech session is open, and the read loop uses
     * that to start a new session.
     */
    private var mLastVoiceHeardMillis = 0L
    /**
     * Time of the first voiced chunk in the current session, used for the maximum-duration cut.
     */
    private var mSpeechStartMillis = 0L
    /**
     * Target language code from the intent or the SDK; handleIntent aborts the start if it is null
     * or blank.
     */
    private var translateCode: String = "en"
    /**
     * True while a speech stream is requested or open; compareAndSet makes sure only one
     * MSG_WHAT_REQUEST_HTTP is sent per open stream.
     */
    private val connectionStatus = AtomicBoolean(false)
    /**
     * Read buffer; stays null until createAudioRecord succeeds, and the read loop does not run
     * while it is null.
     */
    private var mBuffer: ByteArray? = null
    /**
     * Bytes asked for in each read; createAudioRecord caps it at the smaller of the record buffer
     * and one 100 ms frame.
     */
    private var mBestReadSize = BYTE_COUNTS_OF_BEST_DURATION
    /**
     * Collects audio on the send thread until a full frame is ready; createAudioRecord reallocates
     * it at the recorder's frame size.
     */
    private var mBestBuffer: ByteBuffer = ByteBuffer.allocate(BYTE_COUNTS_OF_BEST_DURATION)
    /**
     * Written by the caller's thread, the read loop and the send thread, so it is volatile to keep
     * each write visible to the others.
     */
    @Volatile
    private var mLoop = false

    /**
     * Created lazily, so nothing about the floating window is built before handleIntent calls
     * initData.
     */
    private val mLiveCaptionFloatHelper by lazy {
        LiveCaptionFloatHelper()
    }

    /**
     * Obtained lazily from the service and used only in caption to turn the permission result into
     * a MediaProjection.
     */
    private val mp by lazy { service.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager }

    /**
     * One thread runs each startImpl; a second start waits in this queue until the first read loop
     * ends.
     */
    private val loop: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * Null until initSendHandler runs and again after cancelSendHandler, so each use goes through
     * a safe call.
     */
    private var sendHandler: Handler? = null

    /**
     * Returns false on a cancel tap, on missing credentials or target language, or when capture
     * can't start; onStartCommand then runs captionFailed.
     */
    private fun handleIntent(intent: Intent?): Boolean {
        initData(service.applicationContext)
        if (intent != null) {
            // Checked before the notification is set up, so a tap on the notification only tears
            // the service down.
            if (isClickCancel(intent)) {
                cancelCaption()
                return false
            }
            // The foreground service of media-projection type is started before the projection is
            // requested, as recent Android versions require.
            if (!startNotification()) {
                return false
            }
            // Intent extras take precedence; the SDK's stored values are used only when the extra
            // is absent.
            val appKey = intent.getStringExtra("appKey") ?: LiveCaptionSdk.instance.impl?.getAppKey()
            val appSecret = intent.getStringExtra("appSecret") ?: LiveCaptionSdk.instance.impl?.getAppSecret()
            if (appKey == null || appSecret == null) {
                Log.e(
                    "LiveCaptionSdk",
                    "param error: appKey is null(${appKey == null}), appSecret is null(${appSecret == null})"
                )
                // Each missing credential gets its own error code, so both callbacks fire when
                // both are missing.
                if (appKey == null) {
                    LiveCaptionSdk.instance.impl?.callback()?.callback(LiveCaptionSdk.ERROR_CODE_APP_KEY, "appKey is null")
                }
                if (appSecret == null) {
                    LiveCaptionSdk.instance.impl?.callback()?.callback(LiveCaptionSdk.ERROR_CODE_APP_SECRET, "appSecret is null")
                }
                return false
            }

            hiServiceConnection = HiServiceConnection(appKey)
            // The result code and data are the screen-capture permission result that caption
            // passes to getMediaProjection.
            val code = intent.getIntExtra("code", 0)
            val data: Intent? = intent.getParcelableExtra("data")
            // The audio type is a bit mask that isPhoneCall and isRate8k test.
            val audioType: Int = intent.getIntExtra(
                "audioType",
                LiveCaptionSdk.LIVE_CAPTION_TYPE_NORMAL_AUDIO
            )
            val audioSource: Int = intent.getIntExtra(
                "audioSource",
                MediaRecorder.AudioSource.VOICE_DOWNLINK
            )

            val extraTranslateCode = intent.getStringExtra("extra_translate_code")
                ?: LiveCaptionSdk.instance.impl?.getTranslateCode()
            Log.d(
                "LiveCaptionSdk",
                "翻译 语音码---> $extraTranslateCode"
            )
            if (extraTranslateCode.isNullOrBlank()) {
                return false
            }
            translateCode = extraTranslateCode

            return caption(code, data, audioType, audioSource)
        }
        return false
    }

    private fun initData(context: Context) {
        mLiveCaptionFloatHelper.initData(context)
    }

    private fun isClickCancel(intent: Intent): Boolean {
        return intent.getBooleanExtra("lc_click_notification", false)
    }

    /**
     * Returns false when any step throws, which stops the start in handleIntent.
     */
    private fun startNotification(): Boolean {
        return try {
            val manager = service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val channelId = "liveCaptionId"
            val channelName = "LiveCaption"
            // IMPORTANCE_NONE keeps the channel silent; the ongoing notification is still needed
            // for startForeground.
            val channelImportance = NotificationManager.IMPORTANCE_NONE
            val channel = NotificationChannel(channelId, channelName, channelImportance)
            channel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            manager.createNotificationChannel(channel)

            val cancelIntent = Intent(service, LiveCaptionService::class.java)
            cancelIntent.putExtra("lc_click_notification", true)
            // Tapping the notification restarts the service with lc_click_notification set, which
            // handleIntent treats as a cancel request.
            val cancelPendingIntent = PendingIntent.getForegroundService(
                service,
                REQUEST_CODE_CLICK_NOTIFICATION,
                cancelIntent,
                PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            val notification = Notification.Builder(service.applicationContext, channelId)
                .setOngoing(true)
                .setSmallIcon(R.drawable.lc_notification_logo)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setContentTitle(service.getString(R.string.lc_notification_title))
                .setContentText(service.getString(R.string.lc_notification_content))
                .setContentIntent(cancelPendingIntent)
                .build()
            // The media-projection foreground type is needed before the projection can capture
            // playback audio.
            service.startForeground(
                NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION
            )
            log("startNotification")
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    @Suppress("SameParameterValue")
    private fun caption(resultCode: Int, data: Intent?, audioType: Int, audioSource: Int): Boolean {
        if (data == null) {
            return false
        }
        val p = mp.getMediaProjection(resultCode, data)
        if (p == null) {
            return false
        }
        log("caption:p:$p")
        // Set here, on the thread that cancels too, so a cancel can't come before it.
        mLoop = true
        loop.submit {
            startImpl(p, audioType, audioSource)
        }
        return true
    }

    /**
     * Stops the voice animation and removes the foreground state, then stops the service.
     */
    private fun captionFailed() {
        log("captionFailed")
        mLiveCaptionFloatHelper.stopVoiceAnim()
        service.stopForeground(true)
        service.stopSelf()
    }

    /**
     * Dismisses both result views and stops the service without waiting for the send thread to
     * finish.
     */
    private fun cancelCaption() {
        log("cancelCaption")
        // Cancel goes through the send handler so it is ordered after already queued data
        // messages. mLoop is then cleared, which ends the read loop, even one still starting.
        sendHandler?.sendEmptyMessage(MSG_WHAT_CANCEL)
        mLoop = false
        mLiveCaptionFloatHelper.dismiss()
        RecTransHelper.dismiss()
        service.stopForeground(true)
        service.stopSelf()
    }

    /**
     * Runs on the loop executor until mLoop is cleared or a read fails, then closes the stream,
     * stops the send thread and releases the recorder and projection.
     */
    private fun startImpl(p: MediaProjection, audioType: Int, audioSource: Int) {
        if (!checkPermission()) {
            captionFailed()
            return
        }
        log("startImpl")

        if (null != hiServiceConnection) {
            // Returns with no recording when no sample rate initializes a recorder.
            val ar = createAudioRecord(p, audioType, audioSource) ?: return

            var readSize = 0
            // Created before the first message is posted, since each send below goes through this
            // handler.
            initSendHandler()
            // A stream is opened at once on start, so speech right after start goes to an open
            // connection.
            if (connectionStatus.compareAndSet(false, true)) {
                //ui
                mLiveCaptionFloatHelper.showTxtResetStream(service)
                RecTransHelper.streamReset()
                //long voice
                sendHandler?.sendEmptyMessage(MSG_WHAT_REQUEST_HTTP)
            }
            mLiveCaptionFloatHelper.showStart(service)
            RecTransHelper.start()
            ar.startRecording()
            while (mLoop && mBuffer != null) {
                val mBuf = mBuffer ?: continue
                // Blocking read of at most mBestReadSize bytes; a negative return is an
                // AudioRecord error code.
                readSize = ar.read(mBuf, 0, mBestReadSize)
                val now = System.currentTimeMillis()
                if (isHearingVoice(mBuf, readSize)) {
                    Log.v("LiveCaptionSdk", "sendSize:$readSize")
                    //receive voice,connect http
                    if (connectionStatus.compareAndSet(false, true)) {
                        mLiveCaptionFloatHelper.showTxtResetStream(service)
                        RecTransHelper.streamReset()
                        //long voice
                        sendHandler?.sendEmptyMessage(MSG_WHAT_REQUEST_HTTP)
                    }
                    mLiveCaptionFloatHelper.playVoiceAnim()
                    //send
                    Log.v("LiveCaptionSdk", "Handler:send:MSG_WHAT_SEND_DATA")
                    sendHandler?.let {
                        val msg = Message.obtain()
                        msg.what = MSG_WHAT_SEND_DATA
                        // Copied because mBuf is reused by the next read while the send thread may
                        // not have handled this message yet.
                        msg.obj = mBuf.copyOfRange(0, readSize)
                        it.sendMessage(msg)
                    }
                    // mSpeechStartMillis is only set on the first voiced chunk after a reset, so
                    // this duration measures the whole speech session, not the silence gap.
                    // Past the max duration, the stream is closed and the next voiced chunk
                    // reopens it.
                    if (mLastVoiceHeardMillis > 0) {
                        val duration = now - mSpeechStartMillis
                        // The SDK's configured maximum, when set, overrides the five-minute
                        // default.
                        if (duration > (LiveCaptionSdk.SPEECH_TIMEOUT_MAX_DURATION
                                ?: SPEECH_TIMEOUT_MILLIS_COUNT)
                        ) {
                            //long voice max duration
                            Log.i(
                                "LiveCaptionSdk",
                                "speech timeout ---> $SPEECH_TIMEOUT_MILLIS_COUNT"
                            )
                            // Cleared so the next voiced chunk takes the branch at 271 and starts
                            // a new session after this close.
                            mLastVoiceHeardMillis = 0L
                            sendHandler?.sendEmptyMessage(MSG_WHAT_CLOSE_HTTP)
                            connectionStatus.set(false)
                            // Skips the timestamp updates below, which keeps mLastVoiceHeardMillis
                            // at 0 for the next session.
                            continue
                        }
                    }
                    if (mLastVoiceHeardMillis == 0L) {
                        mSpeechStartMillis = now
                    }
                    // The silence below is timed from the last voiced chunk.
                    mLastVoiceHeardMillis = now

                } else if (mLastVoiceHeardMillis > 0) {
                    //not receive voice,duration==mute-time,close http
                    val duration = now - mLastVoiceHeardMillis
                    // The SDK's configured mute time, when set, overrides the default.
                    if (duration > (LiveCaptionSdk.SPEECH_TIMEOUT_MUTE
                            ?: SPEECH_TIMEOUT_MILLIS)
                    ) {
                        Log.d(
                            "LiveCaptionSdk",
                            "speech(no voice) timeout --> $SPEECH_TIMEOUT_MILLIS"
                        )

                        //切割
                        sendHandler?.let {
                            val msg = Message.obtain()
                            msg.what = MSG_WHAT_SEND_DATA
                            // The silent chunk is still sent; coerceAtLeast(0) turns a failed read
                            // into an empty copy instead of an exception.
                            msg.obj = mBuf.copyOfRange(0, readSize.coerceAtLeast(0))
                            it.sendMessage(msg)
                        }

                        mLiveCaptionFloatHelper.stopVoiceAnim()
                        mLastVoiceHeardMillis = 0L
                        // compareAndSet avoids sending a second close when onError has already
                        // reset the flag.
                        if (connectionStatus.compareAndSet(true, false)) {
                            //close stream
                            sendHandler?.sendEmptyMessage(MSG_WHAT_CLOSE_HTTP)
                        }
                    }
                }
                // Checked after the branches, so a failed read still counts as silence once before
                // the loop stops.
                if (readSize < 0) {
                    log("readSize = $readSize, totalSize = ${mBuf.size}, isHearingVoice = false")
                    mLoop = false
                }
            }
            Log.d(
                "LiveCaptionSdk",
                "AudioRecord.read--->exit loop | connectionStatus : ${connectionStatus.get()}"
            )
            // With mLoop now false, the close message also makes the send thread quit after
            // stopping the connection.
            if (connectionStatus.compareAndSet(true, false)) {
                //close stream
                sendHandler?.sendEmptyMessage(MSG_WHAT_CLOSE_HTTP)
            } else {
                // A stream that silence already closed leaves only the send thread to quit.
                sendHandler?.post { cancel() }
            }

            ar.stop()
            ar.release()
            p.stop()
        }
    }

    /**
     * Drops all pending messages, including queued audio, then quits the looper so the send thread
     * ends.
     */
    private fun cancelSendHandler() {
        sendHandler?.removeCallbacksAndMessages(null)
        sendHandler?.looper?.quit()
        sendHandler = null
        Log.d("LiveCaptionSdk", "cancelSendHandler")
    }

    /**
     * Creates the thread only once; later starts reuse it unless cancelSendHandler has cleared it.
     */
    private fun initSendHandler() {
        if (sendHandler == null) {
            val send = HandlerThread("send")
            send.start()
            val looper = send.looper
            sendHandler = object : Handler(looper) {
                override fun handleMessage(msg: Message) {
                    super.handleMessage(msg)
                    handleSendMessage(msg)
                }
            }
        }
    }

    /**
     * Runs on the send thread, so connection calls happen one at a time in the order the read loop
     * posted them.
     */
    private fun handleSendMessage(msg: Message) {
        when (msg.what) {
            MSG_WHAT_REQUEST_HTTP -> {
                hiServiceConnection?.longSpeech2TextStart(this@LcServiceImpl)
            }
            MSG_WHAT_SEND_DATA -> {
                Log.v("LiveCaptionSdk", "Handler:handleSendMessage:MSG_WHAT_SEND_DATA")
                val obj = msg.obj
                if (obj is ByteArray) {
                    processSpeechDataAndSend(obj, false)
                }
            }
            MSG_WHAT_CLOSE_HTTP -> {
                Log.i("LiveCaptionSdk", "speech.caption--->close")
                hiServiceConnection?.longSpeech2TextStop()
                // Quits the send thread only when capture has ended; a close from silence or
                // timeout keeps it for the next stream.
                if (!mLoop) {
                    Log.i("LiveCaptionSdk", "speech.caption--->quit handler")
                    mLiveCaptionFloatHelper.stopVoiceAnim()
                    cancelSendHandler()
                }
            }
            MSG_WHAT_CANCEL -> {
                Log.i("LiveCaptionSdk", "speech.caption--->cancel")
                mLoop = false
                // Sends the partly filled frame before cancel, so the last audio is not lost.
                if (mBestBuffer.position() > 0) {
                    Log.d("LiveCaptionSdk", "before quit--->flush cache buffer")
                    processSpeechDataAndSend(null, true)
                }

            }
        }
    }

    /**
     * Slices incoming audio into frames of mBestBuffer's capacity and sends each full frame; with
     * flush, the partial frame goes out first.
     */
    private fun processSpeechDataAndSend(
        audioData: ByteArray?,
        flush: Boolean
    ) {
        if (flush) {
            Log.i(
                "LiveCaptionSdk",
                "flush send buffer --> ${mBestBuffer.position()}"
            )
            if (mBestBuffer.position() < 1) {
                return
            }
            // flip sets the limit to the bytes written, so only the collected bytes are copied,
            // not the whole capacity.
            mBestBuffer.flip()
            val willSendBuf = ByteArray(mBestBuffer.limit())
            mBestBuffer.get(willSendBuf)
            sendPeriodSpeech(willSendBuf)
            mBestBuffer.clear()
        }
        if (audioData == null) {
            return
        }
        // Example: capacity 3200 with 1000 bytes held and 3000 arriving: the first pass takes 2200
        // bytes and sends a full frame, the second stores the other 800.
        val audioBuffer = ByteBuffer.wrap(audioData)
        do {
            if (audioBuffer.remaining() > mBestBuffer.remaining()) {
                // The limit is lowered so put copies only what fits; without it put would throw
                // BufferOverflowException.
                val limit = audioBuffer.position() + mBestBuffer.remaining()
                audioBuffer.limit(limit)
                mBestBuffer.put(audioBuffer)
                // The limit is restored so the remaining bytes are seen in the next pass.
                audioBuffer.limit(audioBuffer.capacity())
            } else {
                mBestBuffer.put(audioBuffer)
            }

            if (!mBestBuffer.hasRemaining()) {
                mBestBuffer.flip()
                // The buffer is full here, so its whole backing array is exactly one frame.
                val bs = mBestBuffer.array()
                sendPeriodSpeech(bs)
                // 清空, 重用
                mBestBuffer.clear()
            }
        } while (audioBuffer.hasRemaining())
        return
    }

    @Suppress("DEPRECATION")
    private fun sendPeriodSpeech(audioData: ByteArray) {
        try {
            hiServiceConnection?.longSpeech2TextSend(
                encoding = reqEncoding,
                sampleRateHertz = reqSampleRateHertz,
                languageCode = mLiveCaptionFloatHelper.curLanguageCode(),
                translateCode = translateCode,
                enableWordTimeOffsets = false,
                audioContent = audioData,
                interimResults = true
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Returns false when the SDK implementation is not set.
     */
    private fun checkPermission(): Boolean {
        return LiveCaptionSdk.instance.impl?.checkPermission(service) ?: false
    }

    @SuppressLint("MissingPermission")
    private fun createAudioRecord(p: MediaProjection, audioType: Int, audioSource: Int = MediaRecorder.AudioSource.VOICE_DOWNLINK): AudioRecord? {
        val sampleRates: IntArray = if (isRate8k(audioType)) {
            SAMPLE_RATE_PHONE_CALL
        } else {
            SAMPLE_RATE_CANDIDATES
        }

        for (sr in sampleRates) {
            val minBufferSize = AudioRecord.getMinBufferSize(
                sr,
                CHANNEL, ENCODING
            )

            // A rate or format the device rejects is skipped rather than failing.
            if (minBufferSize == AudioRecord.ERROR_BAD_VALUE) {
                continue
            }
            // Three times the minimum buffer gives the recorder room while the loop is busy.
            val bufferSize = minBufferSize * BUFFER_SIZE_FACTOR
            Log.i("LiveCaptionSdk", "AudioRecord.getMinBufferSize--->$bufferSize | factor: $BUFFER_SIZE_FACTOR")
            Log.i("LiveCaptionSdk", "createAudioRecord, audioType:${audioType}")
            // Phone calls read from the given audio source; other types capture app playback
            // through the projection with the listed usages.
            val audioRecord = if (isPhoneCall(audioType)) {
                AudioRecord.Builder()
                    .setAudioSource(audioSource)
                    .setAudioFormat(
                        AudioFormat.Builder()
                            .setSampleRate(sr)
                            .setEncoding(ENCODING)
                            .setChannelMask(CHANNEL)
                            .build()
                    )
                    .setBufferSizeInBytes(bufferSize)
                    .build()
            } else {
                AudioRecord.Builder()
                    .setAudioPlaybackCaptureConfig(
                        AudioPlaybackCaptureConfiguration.Builder(p).run {
                            addMatchingUsage(AudioAttributes.USAGE_MEDIA)
                            addMatchingUsage(AudioAttributes.USAGE_UNKNOWN)
                            addMatchingUsage(AudioAttributes.USAGE_GAME)
                            addMatchingUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                            build()
                        }
                    )
                    .setAudioFormat(
                        AudioFormat.Builder()
                            .setSampleRate(sr)
                            .setEncoding(ENCODING)
                            .setChannelMask(CHANNEL)
                            .build()
                    )
                    .setBufferSizeInBytes(bufferSize)
                    .build()
            }
            if (audioRecord.state == AudioRecord.STATE_INITIALIZED) {
                reqEncoding = getEncoding(ENCODING)
                reqSampleRateHertz = sr
                mBuffer = ByteArray(bufferSize)
                // Example: 16-bit mono at 16000 Hz gives 2 * 16000 * 100 / 1000 = 3200 bytes per
                // 100 ms frame, and at 8000 Hz it gives 1600.
                val bestFrameSize = bytesOverDuration(
                    ENCODING,
                    CHANNEL,
                    sr,
                    100
                )
                Log.i("LiveCaptionSdk", "best framesize --> $bestFrameSize")
                // If getMinBufferSize returned 1280 at 16000 Hz, bufferSize is 3840 and reads are
                // capped at 3200.
                mBestReadSize = bufferSize.coerceAtMost(bestFrameSize)
                mBestBuffer = ByteBuffer.allocate(bestFrameSize)
                return audioRecord
            } else {
                // Released before the next rate is tried, so a failed recorder doesn't keep
                // holding native resources.
                audioRecord.release()
            }
        }
        return null
    }

    private fun isPhoneCall(audioType: Int): Boolean {
        // Infix `and` binds tighter than `==`, so this tests whether the phone-call bit is set in
        // the mask.
        val r = audioType and LiveCaptionSdk.LIVE_CAPTION_TYPE_PHONE_CALL == LiveCaptionSdk.LIVE_CAPTION_TYPE_PHONE_CALL
        Log.v("LiveCaptionSdk", "isPhoneCall:${r}, audioType:$audioType")
        return r
    }

    private fun isRate8k(audioType: Int): Boolean {
        // Same bit test for the 8 kHz flag, which restricts the rates createAudioRecord tries to
        // 8000.
        val r = audioType and LiveCaptionSdk.LIVE_CAPTION_TYPE_RATE_8 == LiveCaptionSdk.LIVE_CAPTION_TYPE_RATE_8
        Log.v("LiveCaptionSdk", "isRate8k:${r}, audioType:$audioType")
        return r
    }

    private fun log(msg: String) {
        Log.v("LiveCaptionSdk", msg)
    }

    /**
     * Resets the text display when the server ends a stream; connectionStatus is left unchanged.
     */
    override fun onCompleted() {
        Log.i("LiveCaptionSdk", "onCompleted")
        mLiveCaptionFloatHelper.showTxtResetStream(service)
        RecTransHelper.streamReset()
    }

    /**
     * Also clears connectionStatus, so the next voiced chunk requests a new stream.
     */
    override fun onError(t: Throwable?) {
        Log.i("LiveCaptionSdk", "onError", t)
        mLiveCaptionFloatHelper.showTxtResetStream(service)
        RecTransHelper.streamReset()
        connectionStatus.set(false)
    }

    /**
     * Runs on the send thread when the loop exits with no open stream, ending capture state and
     * that thread.
     */
    private fun cancel() {
        mLoop = false
        mLiveCaptionFloatHelper.stopVoiceAnim()
        cancelSendHandler()
    }

    /**
     * Last interim result shown; a final result clears it, so the next interim result always
     * shows.
     */
    private var mLastInterimResult: InfoResult? = null
    override fun onReceive(value: AudioToTextInfo?) {
        Log.d("LiveCaptionSdk", "onReceive")
        value?.results?.forEach {
            showResult(it)
        }
    }

    /**
     * A result whose isFinal is null counts as final.
     */
    private fun showResult(result: InfoResult) {
        if (Log.DEBUG) {
            Log.d("LiveCaptionSdk", "onReceive:showResult:${Gson().toJson(result)}")
        }
        val isFinal = result.isFinal ?: true
        if (!isFinal) {
            showInterimResult(result)
            return
        }
        mLastInterimResult = null
        mLiveCaptionFloatHelper.showTxt(
            service,
            LcTxtInfo(
                durationTime(result), toStringValue(result)
            )
        )
        RecTransHelper.finalResults(result)
    }

    private fun showInterimResult(newInfo: InfoResult) {
        // Interim results that come out of order or are less stable are dropped, so the text
        // doesn't step back.
        if (isNeedUpdate(mLastInterimResult, newInfo)) {
            mLastInterimResult = newInfo
            mLiveCaptionFloatHelper.showTxtInterimResults(service, toStringValue(newInfo))
            RecTransHelper.interimResults(newInfo)
        }
    }

    /**
     * 是否需要更新
     */
    private fun isNeedUpdate(lastInfo: InfoResult?, newInfo: InfoResult): Boolean {
        if (lastInfo == null) {
            return true
        }
        val lastTime = durationTime(lastInfo)
        val newTime = durationTime(newInfo)

        val lastStability = lastInfo.stability ?: 0.0f
        val newStability = newInfo.stability ?: 0.0f

        return if (lastTime == newTime) {
            lastStability < newStability
        } else {
            newTime > lastTime
        }
    }

    /**
     * Example: 2 seconds and 500000000 nanos gives 2500000000; a missing end time counts as 0.
     */
    private fun durationTime(result: InfoResult): Long {
        val nanos = result.resultEndTime?.nanos ?: 0L
        val seconds = result.resultEndTime?.seconds ?: 0L

        return toNanos(seconds) + nanos
    }

    private fun toNanos(seconds: Long): Long {
        return seconds * 1000000000L
    }

    /**
     * Joins the translationScript of every alternative, with null scripts as empty, so the window
     * shows translated text.
     */
    private fun toStringValue(value: InfoResult): String {
        val sb = StringBuffer()

        value.alternatives?.forEach {
            val translationScript = it.translationScript.orEmpty()
            sb.append(translationScript)
        }

        return sb.toString()
    }

    /**
     * Entry point called with the service's start arguments; any failure in handleIntent tears the
     * service down.
     */
    fun onStartCommand(intent: Intent?, flags: Int, startId: Int) {
        Log.i(
            "LiveCaptionSdk", "onStartCommand, flags is $flags, startId is $startId"
        )
        if (!handleIntent(intent)) {
            captionFailed()
        }
    }

    /**
     * Steps through byte pairs and builds a value from the high byte's magnitude times 256 plus
     * the signed low byte; true at the first value above the threshold.
     */
    private fun isHearingVoice(buffer: ByteArray, size: Int): Boolean {
        // A size of 0 or less makes the range empty, so a failed read counts as silence.
        for (i in 0 until size - 1 step 2) {
            // 将byte转成short，存储到v中
            val v = (buffer[i + 1].abs() shl 8) + buffer[i].toInt()
            if (v > AMPLITUDE_THRESHOLD) {
                return true
            }
        }
        return false
    }

    /**
     * Returns the magnitude as Int, so -128 becomes 128 instead of overflowing a Byte.
     */
    private fun Byte.abs(): Int {
        return if (this < 0) -this else this.toInt()
    }

    /**
     * Maps the PCM encoding to the name sent with each chunk; every branch yields "LINEAR16".
     */
    private fun getEncoding(audioFormat: Int = AudioFormat.ENCODING_PCM_8BIT): String {
        return when (audioFormat) {
            AudioFormat.ENCODING_PCM_8BIT -> "LINEAR16"
            AudioFormat.ENCODING_PCM_16BIT -> "LINEAR16"
            AudioFormat.ENCODING_PCM_FLOAT -> "LINEAR16"
            else -> "LINEAR16"
        }
    }

    /**
     * Bytes for durationMs of PCM: bytes per frame times sample rate times the duration in
     * seconds.
     */
    private fun bytesOverDuration(
        pcmEncoding: Int,
        channel: Int,
        sampleRate: Int,
        durationMs: Int
    ): Int {

        // Any channel mask other than mono or stereo throws IllegalArgumentException.
        val channelCount: Int = when (channel) {
            AudioFormat.CHANNEL_IN_STEREO -> 2
            AudioFormat.CHANNEL_IN_MONO -> 1
            else -> {
                throw IllegalArgumentException("不支持的 channel count --> $channel")
            }
        }
        val pcmFrameSize: Int = when (pcmEncoding) {
            AudioFormat.ENCODING_PCM_8BIT -> 1 * channelCount
            AudioFormat.ENCODING_PCM_16BIT -> 2 * channelCount
            AudioFormat.ENCODING_PCM_FLOAT,
            AudioFormat.ENCODING_PCM_32BIT -> 4 * channelCount
            AudioFormat.ENCODING_PCM_24BIT_PACKED -> 3 * channelCount
            else -> {
                throw IllegalArgumentException("不支持的 pcm encoding --> $pcmEncoding")
            }
        }
        // Multiplication happens before the division by 1000, so short durations don't round to
        // zero early.
        return pcmFrameSize * sampleRate * durationMs / 1000
    }

    companion object {
        /**
         * Rates tried for normal audio; the 8 kHz flag selects the phone-call list instead.
         */
        private val SAMPLE_RATE_CANDIDATES = intArrayOf(16000)
        private val SAMPLE_RATE_PHONE_CALL = intArrayOf(8000)
        private const val CHANNEL = AudioFormat.CHANNEL_IN_MONO
        private const val ENCODING = AudioFormat.ENCODING_PCM_16BIT
        /**
         * A sample value above this marks a read chunk as voiced.
         */
        private const val AMPLITUDE_THRESHOLD = 1500
        /**
         * Default silence before a stream is closed, when the SDK sets no mute time.
         */
        private const val SPEECH_TIMEOUT_MILLIS = 2000L
        private const val SPEECH_TIMEOUT_MILLIS_COUNT = 5 * 60 * 1000L //5min
        private const val NOTIFICATION_ID = 100
        /**
         * Fixed request code, so FLAG_CANCEL_CURRENT replaces the earlier cancel intent.
         */
        private const val REQUEST_CODE_CLICK_NOTIFICATION = 20

        /**
         * Message codes handled only by handleSendMessage on the send thread.
         */
        private const val MSG_WHAT_REQUEST_HTTP = 10
        private const val MSG_WHAT_SEND_DATA = 11
        private const val MSG_WHAT_CLOSE_HTTP = 12
        private const val MSG_WHAT_CANCEL = 13

        private const val BUFFER_SIZE_FACTOR = 3
        /**
         * Initial frame size used until createAudioRecord sizes it for the chosen rate.
         */
        private const val BYTE_COUNTS_OF_BEST_DURATION = 1600 * 2
    }
}
