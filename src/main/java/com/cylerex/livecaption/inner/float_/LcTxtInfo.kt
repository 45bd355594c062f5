package com.cylerex.livecaption.inner.float_

/**
 * One final caption for the overlay, keyed by its end time in nanoseconds.
 */
data class LcTxtInfo(val time: Long, val text: String)
