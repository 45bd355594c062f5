/*
 * Callback that receives a result code and an optional message.
 */
package com.cylerex.livecaption.open

import androidx.annotation.Keep

@Keep
interface ICallback {
    @Keep
    fun callback(code: Int, message: String?)
}
