/*
 * Wraps android.util.Log so that verbose and debug messages appear only when DEBUG is on, while
 * info and error messages are always written.
 */
package com.cylerex.livecaption.inner

import android.os.Build
import com.cylerex.livecaption.open.LiveCaptionSdk

class Log {
    companion object {
        /**
         * Computed once, when the companion object is first used; below API Q debug output stays
         * off whatever LiveCaptionSdk.DEBUG holds.
         */
        internal val DEBUG = if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) LiveCaptionSdk.DEBUG else false

        fun v(tag: String, msg: String, t: Throwable? = null) {
            if(DEBUG) android.util.Log.v(tag, msg, t)
        }
        fun d(tag: String, msg: String, t: Throwable? = null) {
            if(DEBUG) android.util.Log.d(tag, msg, t)
        }
        fun i(tag: String, msg: String, t: Throwable? = null) {
            android.util.Log.i(tag, msg, t)
        }
        fun e(tag: String, msg: String, t: Throwable? = null) {
            android.util.Log.e(tag, msg, t)
        }
    }
}
