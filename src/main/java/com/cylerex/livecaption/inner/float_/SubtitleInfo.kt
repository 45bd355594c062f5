package com.cylerex.livecaption.inner.float_

/**
 * One final result for the listener: its end time in nanoseconds, the transcript and its translation.
 */
data class SubtitleInfo(val time: Long, val text: String, val transScript: String)
