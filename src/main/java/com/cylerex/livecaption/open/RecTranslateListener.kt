package com.cylerex.livecaption.open

import androidx.annotation.Keep

/**
 * Kept by name so shrinking never renames what host apps implement.
 */
@Keep
interface RecTranslateListener {
    /**
     * Receives the whole caption text shown so far: the final sentences, then the latest interim one.
     */
    @Keep
    fun onRecTranslate(text: String)
}
