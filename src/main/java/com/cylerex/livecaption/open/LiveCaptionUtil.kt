package com.cylerex.livecaption.open

import android.Manifest

/**
 * Overlay drawing and screen capture are granted elsewhere, not through this list.
 */
object LiveCaptionUtil {
    /**
     * The runtime permissions a start needs.
     */
    val PERMISSIONS_REQUIRED = arrayOf(Manifest.permission.RECORD_AUDIO)
}
