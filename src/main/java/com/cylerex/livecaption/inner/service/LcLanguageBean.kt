/*
 * Gson-mapped language entry; name may be null, as in built-in defaults.
 */
package com.cylerex.livecaption.inner.service

import com.google.gson.annotations.SerializedName

data class LcLanguageBean(
    @SerializedName("name")
    val name: String?,
    @SerializedName("code")
    val code: String?
)
