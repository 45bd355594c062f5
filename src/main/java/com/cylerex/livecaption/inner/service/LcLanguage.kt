/*
 * Keeps the list of languages offered for speech-to-text, along with the user's chosen language.
 * initData loads a cached list from SharedPreferences on a single background thread. Unless that
 * cache is marked with code 1000, it then fetches a fresh list from the service. requestHttpData
 * parses the reply with Gson, falls back to the built-in codes when the reply is too short, and
 * caches the rest. languages() sorts whatever is held with English first, and the preferences must
 * be captured by an initData call with a context before cache or current-language reads and writes
 * take effect.
 */
package com.cylerex.livecaption.inner.service

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.Looper
import androidx.annotation.RequiresApi
import androidx.annotation.WorkerThread
import com.google.gson.Gson
import com.hiservice.translate.obtainSpeechToTextSupportLanguage
import com.cylerex.livecaption.inner.Log
import java.util.ArrayList
import java.util.Comparator
import java.util.Locale
import java.util.concurrent.Executors

@RequiresApi(Build.VERSION_CODES.Q)
internal class LcLanguage {
    companion object{
        private const val SP_NAME = "lc_sp_language"
        private const val KEY_LANGUAGE_LIST = "lc_key_language_list"
        private const val KEY_LANGUAGE_CURRENT = "lc_key_language_current"
        private const val DEFAULT_LANGUAGE_CODE = "en"

        /**
         * Built-in fallback codes; defaultBean turns each into an entry with a null name.
         */
        val supportLanguages:Array<String> by lazy {
            arrayOf("en","af","sq","am","ar","hy","az","bn","my","yue","zh","cs","da",
                "nl","et","fil","fi","fr","de","el","iw","hi","hu","is","id","it",
                "ja","ko","lo","lt","ms","ml","mr","mn","ne","fa","pl","pt","pa",
                "ro","ru","sl","es","sw","sv","th","tr","uk","ur","uz","vi","zu")
        }
    }

    /**
     * Written on the executor thread and read by callers of languages(), hence volatile.
     */
    @Volatile
    private var mBean: LcLanguageDataBean? = null
    private var mSp: SharedPreferences? = null
    /**
     * A single thread, so the cache load and the network fetch run one after the other.
     */
    private val loop = Executors.newSingleThreadExecutor()

    @WorkerThread
    private fun init() {
        // Moves the network call off the main thread; from any other thread, such as the executor,
        // it runs inline.
        if (Looper.getMainLooper().thread == Thread.currentThread()) {
            loop.submit {
                requestHttpData()
            }
        } else {
            requestHttpData()
        }
    }

    private fun requestHttpData() {
        try {
            val jsonResult = obtainSpeechToTextSupportLanguage()
            val json = Gson()
            val bean = json.fromJson(jsonResult, LcLanguageDataBean::class.java)!!
            // keep already loaded data unless the new response succeeded
            if (mBean != null && bean.code != 1000) {
                return
            }

            // Replies with fewer than 13 entries, or none, give the built-in list, which is not
            // cached; e.g. a successful reply of 5 entries still yields the default list.
            mBean = if ((bean.data?.size?:0) < 13){
                defaultBean()
            }else{
                val realBean = toOrderBean(bean)
                if (realBean == null){
                    null
                }else{
                    val str = json.toJson(realBean)
                    saveDataToDb(str)
                    realBean
                }
            }
        } catch (e: Exception) {
            // Any failure in the fetch or parse leaves mBean as it was.
            e.printStackTrace()
        }
    }

    private fun toOrderBean(bean:LcLanguageDataBean?):LcLanguageDataBean?{
        if (bean == null){
            return bean
        }else{
            // Returns a copy with the same fields; the entry order is left as received.
            return LcLanguageDataBean(bean.code,bean.data,bean.message)
        }
    }

    private fun sortData(dataParam:List<LcLanguageBean>?):List<LcLanguageBean>?{
        if (dataParam == null){
            return null
        }
        return dataParam.sortedWith(object : Comparator<LcLanguageBean> {
            override fun compare(o1: LcLanguageBean?, o2: LcLanguageBean?): Int {
                if (o1 == null) {
                    return -1
                } else if (o2 == null) {
                    return 1
                }
                val s1: Char
                val s2: Char
                // English always sorts ahead. Others compare only the first letter of their
                // display name in the default locale, e.g. in an English locale fr (French, F)
                // comes before de (German, G).
                if (o1.code == DEFAULT_LANGUAGE_CODE) {
                    return -1
                } else if (o2.code == DEFAULT_LANGUAGE_CODE) {
                    return 1
                } else {
                    // A null code is ranked as if it were zu.
                    s1 = Locale.forLanguageTag(o1.code ?: "zu").displayName[0]
                    s2 = Locale.forLanguageTag(o2.code ?: "zu").displayName[0]
                }
                // sortedWith is stable, so entries sharing a first letter keep their input order.
                return s1 - s2
            }
        })
    }

    private fun defaultBean(languages:Array<String> = supportLanguages):LcLanguageDataBean{
        val list = ArrayList<LcLanguageBean>()
        languages.forEach {
            list.add(LcLanguageBean(null,it))
        }
        return LcLanguageDataBean(1000,list,"success")
    }

    /**
     * A null context skips the cache and fetches at once, on the executor if called from the main
     * thread. Otherwise both steps run on the executor.
     */
    fun initData(context: Context?) {
        sp(context)
        if (context == null) {
            init()
        } else {
            loop.submit {
                initDataFromDb()
                if (mBean?.code != 1000) {
                    init()
                }
            }
        }
    }

    /**
     * Sorts on every call and returns a new list; before a successful load it falls back to the
     * built-in codes.
     */
    fun languages(): List<LcLanguageBean>? {
        if(mBean?.code == 1000){
            return sortData(mBean?.data)
        }else{
            return sortData(defaultBean().data)
        }
    }

    /**
     * Does nothing when no cached string exists or preferences were never captured.
     */
    private fun initDataFromDb() {
        val sp = sp()
        sp?.run {
            val str = sp.getString(KEY_LANGUAGE_LIST, null)
            str?.let { s ->
                mBean = Gson().fromJson(s, LcLanguageDataBean::class.java)
            }
        }
    }

    @SuppressLint("CommitPrefEdits")
    private fun saveDataToDb(c: String) {
        val sp = sp()
        sp?.run {
            sp.edit().putString(KEY_LANGUAGE_LIST, c).apply()
        }
    }

    /**
     * Only the first call with a non-null context stores the preferences; later calls ignore their
     * argument, and until then this returns null.
     */
    private fun sp(context: Context? = null): SharedPreferences? {
        if (mSp == null) {
            mSp = context?.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
            return mSp
        }
        return mSp
    }

    /**
     * Returns null if nothing was saved or the preferences are not yet captured.
     */
    fun getCurrentLanguageCode(): String?{
        val sp = sp()
        val currentCode = sp?.getString(KEY_LANGUAGE_CURRENT, null)
        currentCode?.let {
            Log.i("LiveCaptionSdk", "getCurrentLanguageCode:$it")
        }
        return currentCode
    }
    @SuppressLint("CommitPrefEdits")
    fun saveCurrentLanguage(it:String){
        Log.i("LiveCaptionSdk", "saveCurrentLanguage:$it")
        val sp = sp()
        sp?.run {
            sp.edit().putString(KEY_LANGUAGE_CURRENT, it).apply()
        }
    }
}
