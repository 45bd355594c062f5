package com.cylerex.livecaption.inner.float_

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider

/**
 * Clips a view to a rounded rectangle of the given radius.
 */
class LcViewOutlineProvider(private val radius: Float) : ViewOutlineProvider() {

    /**
     * Uses the view's current size each time the outline is asked for.
     */
    override fun getOutline(view: View, outline: Outline) {
        outline.setRoundRect(0, 0, view.width, view.height, radius)
    }

    fun outline(view: View) {
        view.outlineProvider = this
        // Without this the outline only shapes the shadow, and the content is not clipped.
        view.clipToOutline = true
    }
}
