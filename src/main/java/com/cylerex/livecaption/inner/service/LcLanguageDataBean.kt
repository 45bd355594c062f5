/*
 * Gson-mapped reply; LcLanguage treats code 1000 as success and reads languages from data.
 */
package com.cylerex.livecaption.inner.service

import com.google.gson.annotations.SerializedName

data class LcLanguageDataBean(
    @SerializedName("code")
    val code: Int,
    @SerializedName("data")
    val data: List<LcLanguageBean>?,
    @SerializedName("message")
    val message: String?
)
