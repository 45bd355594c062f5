/*
 * Stand-in for the device maker's bounce-effect library, which can't be had here: it hands on to
 * the served overscroll-decor-android, which does that work.
 */
package com.transsion.effectengine.bounceeffect

import androidx.recyclerview.widget.RecyclerView
import me.everything.android.ui.overscroll.OverScrollDecoratorHelper

object OverScrollDecorHelper {
    const val BOUNCEEFFECT_SUPPORT = true

    /**
     * orientation: 0 is vertical, 1 horizontal.
     */
    fun setUpOverScroll(recyclerView: RecyclerView, orientation: Int) {
        OverScrollDecoratorHelper.setUpOverScroll(recyclerView, orientation)
    }
}
