/*
 * Builds the caption text shown during live captioning from recognition results. Final results are
 * stored by their end time, and the latest interim result is shown after them until the next final
 * result arrives. The public calls only check the start flag and post messages, so every change to
 * the stored text and every listener update runs on the main looper in the order the messages were
 * posted. start() must come first for results to be accepted. dismiss() stops accepting them and
 * clears the text.
 */
package com.cylerex.livecaption.inner.util

import android.annotation.SuppressLint
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Message
import androidx.annotation.RequiresApi
import androidx.annotation.WorkerThread
import com.hiservice.translate.longrecognize.InfoResult
import com.cylerex.livecaption.inner.Log
import com.cylerex.livecaption.inner.float_.SubtitleInfo
import com.cylerex.livecaption.open.LiveCaptionSdk
import java.util.TreeMap

@RequiresApi(Build.VERSION_CODES.Q)
internal object RecTransHelper {
    private const val TAG = "RecTrans"

    private const val WHAT_SHOW_START = 9
    private const val WHAT_SHOW_TXT = 10
    private const val WHAT_DISMISS = 11
    private const val WHAT_SHOW_TXT_INTERIM_RESULTS = 12
    private const val WHAT_SHOW_TXT_RESET_STREAM = 13

    private const val MAX_LENGTH = 10_000
    private const val INTERIM_RESULTS_INTERVAL_TIME = 300L

    private var mLastInterimResults: InfoResult? = null

    /** The newest interim result, shown when the pending refresh fires. */
    @Volatile
    private var mPendingInterimResults: InfoResult? = null

    /**
     * Final translations keyed by end time in nanoseconds. The sorted keys keep the joined text in
     * time order even when results arrive out of order, and a result whose end time is already
     * present replaces the earlier text.
     */
    private val mAllTxtMap = TreeMap<Long, String>()

    @Volatile
    private var isStartService = false

    /**
     * Created on first use and bound to the main looper, so messages from any thread are handled
     * one at a time there; only this handler reads or changes the map.
     */
    private val handler by lazy {
        @SuppressLint("HandlerLeak")
        object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                when (msg.what) {
                    WHAT_SHOW_START -> {
                        mLastInterimResults = null
                        onShowTxt()
                    }
                    WHAT_SHOW_TXT_INTERIM_RESULTS -> {
                        // Reads the newest pending result when the message fires, not one carried
                        // in the message, so the last result posted during the 300 ms wait is the
                        // one shown.
                        val infoResult = mPendingInterimResults ?: return
                        onShowTxtRefresh(infoResult)
                    }
                    WHAT_SHOW_TXT -> {
                        // A final result ends the current interim sentence, so the interim text is
                        // dropped before the final translation is stored and shown.
                        mLastInterimResults = null
                        val infoResult = msg.obj as? InfoResult ?: return
                        addInfo(infoResult)
                        onShowTxt()
                    }
                    WHAT_SHOW_TXT_RESET_STREAM -> {
                        reset()
                    }
                    WHAT_DISMISS -> {
                        mLastInterimResults = null
                        mAllTxtMap.clear()
                        onDismiss()
                    }
                }
            }
        }
    }

    fun start() {
        isStartService = true
        Log.i(TAG, "showStart:")
        handler.sendMessage(handler.obtainMessage(WHAT_SHOW_START))
    }

    /**
     * interimResults 过程不断刷新，达到实时刷新再二译文
     *
     */
    fun interimResults(newInfo: InfoResult) {
        if (!isStartService) {
            return
        }
        // At most one refresh each 300 ms, with the newest interim result; earlier ones within
        // that time are discarded, and a steady stream of them still refreshes.
        mPendingInterimResults = newInfo
        if (!handler.hasMessages(WHAT_SHOW_TXT_INTERIM_RESULTS)) {
            handler.sendMessageDelayed(
                handler.obtainMessage(WHAT_SHOW_TXT_INTERIM_RESULTS),
                INTERIM_RESULTS_INTERVAL_TIME
            )
        }
    }

    /**
     * finalResults 是一个句子
     *
     */
    fun finalResults(newInfo: InfoResult) {
        if (!isStartService) {
            return
        }
        // Drops a refresh that is still waiting, so an interim result older than this final one is
        // not shown after it.
        handler.removeMessages(WHAT_SHOW_TXT_INTERIM_RESULTS)
        handler.sendMessage(handler.obtainMessage(WHAT_SHOW_TXT, newInfo))
    }

    private fun onShowTxt() {
        val lastInterimResult =
            mLastInterimResults?.toStringValue()?.second ?: ""
        val allTxtString = getAllTxtString()

        // Sends the stored translations followed by the current interim translation, or the stored
        // text alone when there is none; nothing is sent if the SDK has no implementation or no
        // listener.
        LiveCaptionSdk.instance.impl?.recTranslateListener()?.onRecTranslate(allTxtString + lastInterimResult)
    }

    private fun onShowTxtRefresh(infoResult:InfoResult){
        mLastInterimResults = infoResult
        onShowTxt()
    }

    private fun getAllTxtString():String{
        val sb = StringBuilder()
        mAllTxtMap.forEach {
            sb.append(it.value)
        }
        return sb.toString()
    }

    fun streamReset(){
        if (!isStartService) {
            return
        }
        handler.sendMessage(handler.obtainMessage(WHAT_SHOW_TXT_RESET_STREAM))
    }

    /**
     * Collapses all stored finals into one entry under key 0, which sorts before any positive end
     * time, so new results are appended after it. Example: 12,000 characters exceed the 10,000
     * limit, so the first 3,333 are dropped and 8,667 remain. Text longer than 100 characters also
     * gets a trailing space so the next result does not run into it.
     */
    private fun reset(){
        var allTxt = getAllTxtString()
        val length = allTxt.length
        // 超过上限时丢弃开头部分
        if (length > MAX_LENGTH){
            allTxt = allTxt.substring(MAX_LENGTH / 3, length)
        }
        mAllTxtMap.clear()
        if (allTxt.length > 100 && !allTxt.endsWith(" ")){
            allTxt += " "
        }
        mAllTxtMap.put(0, allTxt)
    }

    private fun addInfo(newInfo: InfoResult) {
        val bundleResult = bundleResult(newInfo)
        Log.v(TAG, "addInfo:${bundleResult.time}:${bundleResult.text}-->${bundleResult.transScript}")
        mAllTxtMap.put(bundleResult.time, bundleResult.transScript)
    }

    @WorkerThread
    fun dismiss() {
        // Cleared at once, so results that the send thread delivers before the dismissal is
        // handled are not kept for the next start. Later interim, final and reset calls are
        // ignored until start() is called again, even one made before the dismissal is handled.
        isStartService = false
        handler.sendMessage(handler.obtainMessage(WHAT_DISMISS))
    }

    private fun onDismiss() {
        Log.i(TAG, "showEnd:")
    }

    /**
     * True with no previous result, when the new end time is later, or, at an equal end time, when
     * the new stability is higher (missing counts as 0). Example: both ending at 2 s with
     * stability 0.5 then 0.8 gives true; 0.8 then 0.5 gives false.
     */
    fun isNeedUpdate(
        lastInfo: InfoResult?,
        newInfo: InfoResult
    ): Boolean {
        if (lastInfo == null) {
            return true
        }
        val lastTime = durationTime(lastInfo)
        val newTime = durationTime(newInfo)
        val lastStability = lastInfo.stability ?: 0.0f
        val newStability = newInfo.stability ?: 0.0f
        if (lastTime == newTime) {
            return lastStability < newStability
        }
        return newTime > lastTime
    }

    private fun bundleResult(it: InfoResult): SubtitleInfo {
        val durationTime = durationTime(it)
        val stringPair = it.toStringValue()
        return SubtitleInfo(durationTime, stringPair.first, stringPair.second)
    }

    /**
     * Joins the transcript and the translation of every alternative in order, treating a missing
     * part as empty, and returns them as (text, translation).
     */
    private fun InfoResult.toStringValue(): Pair<String, String> {
        val sb: StringBuilder = StringBuilder()
        val transBuf: StringBuilder = StringBuilder()
        this.alternatives?.forEach {
            val text = it.transcript ?: ""
            sb.append(text)
            val transScript = it.translationScript ?: ""
            transBuf.append(transScript)
        }
        return Pair(sb.toString(),transBuf.toString())
    }

    /**
     * Adds seconds and nanos as nanoseconds, a missing part counting as 0. Example: 2 seconds and
     * 500,000,000 nanos give 2,500,000,000.
     */
    private fun durationTime(it: InfoResult): Long {
        return (it.resultEndTime?.nanos ?: 0L) +
                (it.resultEndTime?.seconds ?: 0L).toNanos()
    }

    private fun Long.toNanos(): Long {
        return this * 1_000_000_000L
    }

}
