/*
 * Shows live captions in an overlay window across the bottom of the screen, fed from worker
 * threads with final and interim speech-recognition text. The public show and dismiss calls set or
 * check the volatile isStartService flag and then post work to a main-looper Handler, so views are
 * created, text is updated and windows are removed on the UI thread, in the order the calls were
 * made. Final results are stored in a TreeMap keyed by time and joined in key order, and the
 * latest interim text is appended after them; a stream reset merges them into one entry. showStart
 * must run first, because the other show calls return early until it has, while dismiss clears the
 * flag, removes both windows and stops captioning. The window can be dragged up and down, and it
 * can be swapped for a language list whose choice is saved through LcLanguage.
 */
package com.cylerex.livecaption.inner.float_

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.PixelFormat
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import androidx.annotation.RequiresApi
import androidx.annotation.WorkerThread
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.cylerex.livecaption.R
import com.cylerex.livecaption.inner.Log
import com.cylerex.livecaption.inner.service.LcLanguage
import com.cylerex.livecaption.inner.service.LcLanguageBean
import com.cylerex.livecaption.open.LiveCaptionSdk
import com.transsion.effectengine.bounceeffect.OverScrollDecorHelper
import java.util.Locale
import java.util.TreeMap

/**
 * One instance serves repeated show and dismiss cycles, because onDismiss sets params and the
 * views back to null, so the next show inflates and attaches them again.
 */
@RequiresApi(Build.VERSION_CODES.Q)
class LiveCaptionFloatHelper {
    private var mRootView: View? = null
    private var mVoiceIcon: LottieAnimationView? = null
    private var mLanguageTv: TextView? = null
    private var mCancelIv: ImageView? = null
    private var mCancelClick: View? = null
    private var mLanguageClick:View? = null
    private var mContentTv:TextView? = null
    private var mTitleGroup: Group? = null
    private var mFloatingContainer:View? =null
    private var mFloatLayout:ConstraintLayout?=null
    private var mScrollView:ScrollView? =null

    /**
     * Drag state in raw screen pixels: lastY is the previous touch y, and selfY is the window's y
     * offset that move() adjusts.
     */
    private var downY = 0f
    private var lastY = 0f
    private var selfY = 0f
    /**
     * Null means no caption window is attached. checkFloatView adds the window only while this is
     * null, and onDismiss sets it back to null.
     */
    private var params: WindowManager.LayoutParams? = null

    /**
     * Language shown in the title. It is read from LcLanguage in initData and replaced when an
     * item in the language list is picked.
     */
    private var currentLanguageCode:String ="en"

    //最终结果的累加文案
    private val mAllTxtMap = TreeMap<Long, String>()

    /**
     * Written by worker-thread callers and read on the main thread in checkFloatView.
     */
    @Volatile
    private var isStartService:Boolean =false
    /**
     * Every message and posted block runs on the main looper in queue order, which lets the
     * worker-thread entry points change views only indirectly.
     */
    private val handler: Handler by lazy {
        object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                handleMessageImpl(msg)
            }
        }
    }

    private var mDialogView: View? = null
    private var mDialogRecyclerView:RecyclerView? = null
    private var mDialogCancelView:TextView? = null
    private var mLcLanguageAdapter: LcLanguageAdapter?=null
    private val mLcLanguage:LcLanguage by lazy { LcLanguage() }

    /**
     * Can be called from any thread because the work is posted to the icon's queue. It does
     * nothing before the layout has been inflated.
     */
    fun playVoiceAnim() {
        try {
            mVoiceIcon?.apply {
                post { playVoiceAnimMainThread() }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun playVoiceAnimMainThread() {
        try {
            mVoiceIcon?.apply {
                // The animation is not restarted when it is already running, since restarting
                // would snap it back to its first frame on every call; it only loops again.
                if (isAnimating) {
                    repeatCount = -1
                    return
                }
                Log.i("LiveCaptionSdk", "playVoiceAnim")
                cancelAnimation()
                repeatCount = -1
                playAnimation()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun stopVoiceAnim() {
        try {
            mVoiceIcon?.apply {
                post { stopVoiceAnimMainThread() }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun stopVoiceAnimMainThread() {
        try {
            mVoiceIcon?.apply {
                Log.i("LiveCaptionSdk", "stopVoiceAnim")
                // A repeat count of zero lets the running loop play to its end instead of cutting
                // the animation off.
                repeatCount = 0
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * A null code from LcLanguage keeps the previous value, which starts as "en". If the window is
     * not inflated yet, the label update does nothing, and initView sets the label later.
     */
    fun initData(context: Context?){
        mLcLanguage.initData(context)
        currentLanguageCode = mLcLanguage.getCurrentLanguageCode() ?: currentLanguageCode
        updateCurrentLanguage()
        Log.i("LiveCaptionSdk", "initData:$currentLanguageCode, cts is null(${context == null})")
    }

    fun curLanguageCode():String{
        return currentLanguageCode
    }

    private fun updateCurrentLanguage(){
        // The name is given in the device's default locale; for example, "en" shows as "English"
        // on an English device.
        mLanguageTv?.text = Locale.forLanguageTag(currentLanguageCode).displayName
    }

    /**
     * Binds the views of the inflated caption layout and wires their listeners. With a null view,
     * only the label refresh and the listeners on views bound earlier take effect.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun initView(view: View?) {
        if(view != null) {
            this.mRootView =view
            this.mVoiceIcon = view.findViewById(R.id.lc_voice_iv)
            this.mLanguageTv = view.findViewById(R.id.lc_language_tv)
            this.mCancelIv = view.findViewById(R.id.lc_cancel)
            this.mCancelClick = view.findViewById(R.id.lc_cancel_click)
            this.mLanguageClick = view.findViewById(R.id.lc_language_tv_click)
            this.mContentTv = view.findViewById(R.id.lc_float_content)
            this.mTitleGroup = view.findViewById(R.id.lc_float_title_group)
            this.mFloatingContainer = view.findViewById(R.id.lc_floating_container)
            this.mFloatLayout = view.findViewById(R.id.lc_float_layout)
            this.mScrollView = view.findViewById(R.id.lc_content_sv)
            mVoiceIcon?.setAnimation("voice.json")
        }

        updateCurrentLanguage()


        mCancelClick?.setOnClickListener {
            dismiss()
        }
        mCancelIv?.setOnClickListener {
            dismiss()
        }

        mLanguageClick?.setOnClickListener {
            showLanguageSelectedDialog(it.context)
        }

        //是否允许拖动
        mFloatingContainer?.setOnTouchListener { v, event ->
            move(event)
            // Returning true for every event, including ACTION_DOWN, keeps the following
            // ACTION_MOVE events coming to this listener.
            true
        }
    }

    /**
     * 根据手指的滑动更新应用的位置
     * @param event MotionEvent
     */
    private fun move(event: MotionEvent?) {
        // The window has bottom gravity, so its y grows upward. A finger moving down 20 px gives
        // offsetY = 20, which lowers selfY by 20, and the window follows the finger down.
        val action = event?.action ?: return
        if (action == MotionEvent.ACTION_DOWN) {
            downY = event.rawY
            lastY = downY
            // Starting from the window's current y makes the drag continue from where the window
            // already is.
            selfY = (params?.y?.toFloat() ?: 0f)
        } else if (action == MotionEvent.ACTION_MOVE) {
            // Each delta is measured from the previous event rather than from downY, so every move
            // adds only its own step.
            val offsetY: Float = event.rawY - lastY
            lastY = event.rawY
            selfY -= offsetY
            update()
        }
    }

    /**
     * 根据y坐标，更新悬浮窗位置
     */
    private fun update() {
        // updateViewLayout throws if the view is not attached to the window manager, and the catch
        // only prints that.
        val view = mRootView ?: return
        try {
            params?.y = selfY.toInt()
            val windowManager =
                view.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            windowManager.updateViewLayout(view, params)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun handleMessageImpl(msg: Message) {
        when (msg.what) {
            WHAT_SHOW_START -> {
                // Starting a session and receiving a final result both drop the interim text,
                // because the final text replaces it.
                mLastInterimResults = null
                onShowTxt()
            }
            WHAT_SHOW_TXT -> {
                mLastInterimResults = null
                val obj = msg.obj
                if(obj is LcTxtInfo){
                    addTxtInfo(obj)
                    onShowTxt()
                }
            }
            WHAT_DISMISS -> {
                mLastInterimResults = null
                // Captions from this session are discarded here, so the next showStart begins with
                // an empty text.
                mAllTxtMap.clear()
                onDismiss()
            }
            WHAT_SHOW_TXT_INTERIM_RESULTS -> {
                // The newest pending value is read instead of a message payload, so interim
                // results that arrived during the delay are skipped rather than drawn one by one.
                val interimResults = mPendingInterimResults
                if (interimResults is String) {
                    onShowTxtRefresh(interimResults)
                }
            }
            WHAT_SHOW_TXT_RESET_STREAM -> {
                reset()
            }
        }
    }

    /**
     * Interim text drawn after the final text. It is set only by a refresh and cleared by start,
     * by a final result and by dismissal.
     */
    private var mLastInterimResults:String? = null

    /** The newest interim text, shown when the pending refresh fires. */
    @Volatile
    private var mPendingInterimResults:String? = null
    /**
     * TreeMap iterates in ascending key order, so the text comes out in time order whatever order
     * results arrived in. A result with a time already present replaces the earlier text.
     */
    private fun getAllTxtString():String{
        val builder = StringBuilder()
        mAllTxtMap.forEach {
            entry ->builder.append(entry.value)
        }
        return builder.toString()
    }

    /**
     * Merges all final results into a single entry at key 0, which sorts before any later result
     * with a positive time. For example, 10,500 characters exceed MAX_LENGTH, so the first 3,333
     * (MAX_LENGTH/3) are dropped and 7,167 remain. A text longer than 100 characters gets a
     * trailing space so the next segment does not run into it.
     */
    private fun reset(){
        var allTxtString = getAllTxtString()
        // 文案过长时丢弃前三分之一
        if(allTxtString.length > MAX_LENGTH){
            allTxtString = allTxtString.substring(MAX_LENGTH/3, allTxtString.length)
        }

        mAllTxtMap.clear()
        if(allTxtString.length>100){
            if( !allTxtString.endsWith(" ")){
                allTxtString ="$allTxtString "
            }
        }
        mAllTxtMap[0L]=allTxtString
    }

    private fun addTxtInfo(lcTxtInfo: LcTxtInfo){
        Log.v("LiveCaptionSdk", "addTxtInfo:${lcTxtInfo.time}:${lcTxtInfo.text}")
        mAllTxtMap[lcTxtInfo.time] = lcTxtInfo.text
    }

    private fun onShowTxtRefresh(newInterimResults:String){
        mLastInterimResults = newInterimResults
        onShowTxt()
    }

    private fun onShowTxt(){
        mContentTv?.let { contentTv->
            val value = getAllTxtString() + (mLastInterimResults ?: "")
            contentTv.text =  value
        }
        mScrollView?.let { scrollView ->
            scrollView.postDelayed({scrollView.fullScroll(View.FOCUS_DOWN)},300)
        }
    }

    private fun checkFloatView(context: Context) {
        // A late callback may have queued this behind the dismissal: it must not reopen the window.
        if (!isStartService) return
        val rootView = createFloatView(context) ?: return
        // Each show call posts this block, but the null params check means the window is added
        // only once per session.
        if (this.params == null) {
            this.params = overlayViewParams()
            params?.let { params ->
                addMenuToWindow(params, rootView)
            }
        }
    }

    /**
     * An overlay window across the bottom of the screen; its y is the distance from the bottom.
     */
    private fun overlayViewParams(): WindowManager.LayoutParams {
        // The window is full width and as tall as its content, and it sits above other apps.
        // FLAG_NOT_FOCUSABLE keeps key input with the app underneath.
        return WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT
        ).apply { gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL }
    }

    /**
     * Errors, such as a missing overlay permission, are only printed. params stays set afterwards,
     * so later show calls do not try the add again.
     */
    private fun addMenuToWindow(params: WindowManager.LayoutParams, view: View) {
        try {
            (view.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).addView(view, params)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun addDialogMenuToWindow(params: WindowManager.LayoutParams, view: View) {
        try {
            val windowManager = view.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            // A list opened before is still attached (only hidden), so it is laid out anew.
            if (view.parent != null) {
                windowManager.updateViewLayout(view, params)
            } else {
                windowManager.addView(view, params)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Inflates and binds the layout on first use. Later calls return the same view until onDismiss
     * clears it.
     */
    private fun createFloatView(context: Context):View? {
        if(mRootView == null){
            return View.inflate(context, R.layout.lc_float_layout, null).also { initView(it) }
        }
        return mRootView
    }

    @WorkerThread
    fun showStart(context: Context) {
        // The flag is set before the post so that the queued checkFloatView sees it. The start
        // message, queued after the post, then draws any existing text.
        this.isStartService = true
        handler.post {checkFloatView(context)}
        // Set to true here and to null in onDismiss.
        LiveCaptionSdk.instance.isShowFloatWindow = true
        Log.i(
            "LiveCaptionSdk",
            "showStart:"
        )
        handler.sendMessage(handler.obtainMessage(WHAT_SHOW_START))
    }

    @WorkerThread
    fun showTxt(context: Context, s: LcTxtInfo) {
        if(!this.isStartService){
            return
        }
        handler.post {checkFloatView(context)}
        Log.i(
            "LiveCaptionSdk",
            "Results:${s.text}"
        )
        // Removing the pending interim refresh stops it from redrawing stale interim text after
        // this final result.
        handler.removeMessages(WHAT_SHOW_TXT_INTERIM_RESULTS)
        handler.sendMessage(handler.obtainMessage(WHAT_SHOW_TXT,s))
    }

    @WorkerThread
    fun showTxtInterimResults(context: Context, interimResults: String) {
        if(!this.isStartService){
            return
        }
        handler.post {checkFloatView(context)}
        Log.d(
            "LiveCaptionSdk",
            "interimResults:${interimResults}"
        )

        // Each new interim result replaces the one still waiting. The refresh fires
        // INTERIM_RESULTS_INTERVAL_TIME after the first of them, so a fast stream redraws at most
        // once per 300 ms.
        mPendingInterimResults = interimResults
        if (!handler.hasMessages(WHAT_SHOW_TXT_INTERIM_RESULTS)) {
            handler.sendMessageDelayed(
                handler.obtainMessage(
                    WHAT_SHOW_TXT_INTERIM_RESULTS
                ), INTERIM_RESULTS_INTERVAL_TIME
            )
        }
    }

    @WorkerThread
    fun showTxtResetStream(context: Context) {
        if(!this.isStartService){
            return
        }
        handler.post {checkFloatView(context)}
        handler.sendMessage(handler.obtainMessage(WHAT_SHOW_TXT_RESET_STREAM))
    }

    @WorkerThread
    fun dismiss() {
        // Cleared at once, so a showStart made before the dismissal is handled stays in force.
        this.isStartService = false
        // onDismiss runs on the main thread after any messages already queued, so those are still
        // handled first.
        handler.sendMessage(handler.obtainMessage(WHAT_DISMISS))
    }

    private fun onDismiss() {
        mRootView?.let {
            rootView ->
            try {
                // Dismissing also stops captioning.
                LiveCaptionSdk.instance.impl?.stopLiveCaption(rootView.context)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            try {
                rootView.visibility = View.GONE
                (rootView.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).removeView(rootView)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        mDialogView?.let {
            dialogView ->
            try {
                dialogView.visibility = View.GONE
                (dialogView.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).removeView(dialogView)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // Clearing params and the views lets the next checkFloatView inflate and add a fresh
        // window.
        params = null
        mRootView = null
        mDialogView = null
        mLcLanguageAdapter = null
        LiveCaptionSdk.instance.isShowFloatWindow = null
        Log.i(
            "LiveCaptionSdk",
            "showEnd:"
        )
    }

    //region dialog
    private fun showLanguageSelectedDialog(ctx: Context?) {
        // Swaps the caption window for the language list. The caption view is hidden, not removed,
        // and the list window is added or laid out again with the same bottom params.
        if (ctx == null) return
        //数据为空不展示
        val languages = mLcLanguage.languages()
        if (languages.isNullOrEmpty()) return
        val content = createDialogView(ctx, languages) ?: return
        mRootView?.visibility = View.GONE
        content.visibility = View.VISIBLE
        overlayViewParams().let { addDialogMenuToWindow(it,content) }
    }

    /**
     * On first use, this inflates the list, rounds its background corners using the dimension
     * radius, binds it and builds the adapter. Later calls only refresh the adapter's selection
     * and languages.
     */
    private fun createDialogView(context: Context, languages:List<LcLanguageBean>):View? {
        if(mDialogView == null){
            return View.inflate(context, R.layout.lc_float_language_dialog, null).also {
                    val listBg = it.findViewById<View>(R.id.lc_language_list_bg_content)
                    if (listBg != null) {
                        val allRadius =
                            context.resources.getDimensionPixelOffset(R.dimen.lc_float_layout_bg_radius)
                                .toFloat()
                        LcViewOutlineProvider(allRadius).outline(listBg)
                    }
                    initDialogView(it)
                    initDialogData(languages)
                }
        }
        initDialogData(languages)
        return mDialogView
    }

    private fun initDialogData(languages: List<LcLanguageBean>){
        if(this.mLcLanguageAdapter==null){
            // The adapter uses the caption window's context for its layout manager. With no root
            // view, no adapter is built and the list stays empty.
            val ctx =mRootView?.context ?: return
            val adapter =LcLanguageAdapter(languages, object : IItemClickListener {
                override fun onClick(item: LcLanguageBean?) {
                    // The list is hidden first. A picked item with a null code then leaves the
                    // language unchanged.
                    hideLanguageList()
                    item?.let {
                        it.code?.let { code ->
                            currentLanguageCode = code
                            updateCurrentLanguage()
                            mLcLanguage.saveCurrentLanguage(code)
                        }
                    }
                }
            })
            mDialogRecyclerView?.layoutManager =  LinearLayoutManager(ctx)
            //当前语言的位置
            adapter.setSelectedPosition(calSelectedPosition(languages))
            mDialogRecyclerView?.adapter = adapter

            this.mDialogRecyclerView?.also {
                android.util.Log.i("OverScrollTest", "OverScrollDecorHelper:${OverScrollDecorHelper.BOUNCEEFFECT_SUPPORT}")
               OverScrollDecorHelper.setUpOverScroll(it, 0)
            }

            this.mLcLanguageAdapter = adapter
        }else{
            mLcLanguageAdapter?.setSelectedPosition(calSelectedPosition(languages))
            mLcLanguageAdapter?.update(languages)
        }
    }
    /**
     * Returns the index of the entry whose code matches the current language; for example, current
     * "fr" in [en, de, fr] gives 2. It returns 0 when nothing matches or the list is null.
     */
    private fun calSelectedPosition(languages: List<LcLanguageBean>?): Int {
        languages?.forEachIndexed{ ix, lc ->
            if(curLanguageCode() == lc.code) {
                return ix
            }
        }
        return 0
    }

    private fun initDialogView(view: View?){
        if(view != null) {
            this.mDialogView =view
            this.mDialogRecyclerView = view.findViewById(R.id.lc_float_language_list)
            this.mDialogCancelView = view.findViewById(R.id.lc_float_cancel)
        }
        mDialogCancelView?.setOnClickListener {
            hideLanguageList()
        }
    }

    /**
     * Reverses the swap made in showLanguageSelectedDialog. The list window stays attached, only
     * hidden, until onDismiss removes it.
     */
    private fun hideLanguageList(){
        mRootView?.visibility = View.VISIBLE
        mDialogView?.visibility = View.GONE
    }
    //endregion dialog
    companion object{
        /**
         * Message codes handled by handleMessageImpl on the main looper.
         */
        private const val WHAT_SHOW_START = 9
        private const val WHAT_SHOW_TXT = 10
        private const val WHAT_DISMISS = 11
        private const val WHAT_SHOW_TXT_INTERIM_RESULTS = 12
        private const val WHAT_SHOW_TXT_RESET_STREAM = 13

        /**
         * Character count above which reset drops the first MAX_LENGTH/3 characters.
         */
        private const val MAX_LENGTH = 10000

        /**
         * Delay in milliseconds between the first pending interim result and its redraw.
         */
        private const val INTERIM_RESULTS_INTERVAL_TIME = 300L
    }
}
