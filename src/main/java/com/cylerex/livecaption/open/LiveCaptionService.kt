package com.cylerex.livecaption.open

import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.annotation.RequiresApi
import com.cylerex.livecaption.inner.service.LcServiceImpl

/**
 * The foreground service that records and captions; every start is handed to LcServiceImpl.
 */
@RequiresApi(Build.VERSION_CODES.Q)
class LiveCaptionService : Service() {

    /**
     * Built in onCreate, which the system runs before any onStartCommand.
     */
    private lateinit var mLcServiceImpl: LcServiceImpl

    override fun onCreate() {
        super.onCreate()
        mLcServiceImpl = LcServiceImpl(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        mLcServiceImpl.onStartCommand(intent, flags, startId)
        // A restart without the projection grant could not record, so none is asked for.
        return START_NOT_STICKY
    }

    /**
     * Not bindable: the SDK reaches the service only through start intents, such as the stop
     * intent.
     */
    override fun onBind(intent: Intent?): IBinder? = null
}
