/*
 * Stand-in for MMKV (com.tencent.mmkv): the real library is native Android code that cannot load
 * under the JVM host here. It keeps its values for real, handing on to Android's SharedPreferences,
 * one file per MMKV id, with only the members the app calls.
 */
package com.tencent.mmkv

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64

class MMKV private constructor(private val prefs: SharedPreferences) {

    fun decodeBool(key: String, defaultValue: Boolean): Boolean = prefs.getBoolean(key, defaultValue)

    fun decodeString(key: String, defaultValue: String?): String? = prefs.getString(key, defaultValue)

    fun encode(key: String, value: String?): Boolean = prefs.edit().putString(key, value).commit()
    fun encode(key: String, value: Float): Boolean = prefs.edit().putFloat(key, value).commit()
    fun encode(key: String, value: Boolean): Boolean = prefs.edit().putBoolean(key, value).commit()
    fun encode(key: String, value: Int): Boolean = prefs.edit().putInt(key, value).commit()
    fun encode(key: String, value: Long): Boolean = prefs.edit().putLong(key, value).commit()
    /**
     * Kept as the Long raw bits under the key, since SharedPreferences has no double; MMKV stores
     * a double.
     */
    fun encode(key: String, value: Double): Boolean = encode(key, value.toRawBits())
    fun encode(key: String, value: ByteArray?): Boolean =
        encode(key, value?.let { Base64.encodeToString(it, Base64.NO_WRAP) })

    fun removeValueForKey(key: String) {
        prefs.edit().remove(key).commit()
    }

    companion object {
        private lateinit var appContext: Context

        @JvmStatic
        fun initialize(context: Context): String {
            appContext = context.applicationContext
            return appContext.filesDir.absolutePath + "/mmkv"
        }

        @JvmStatic
        fun mmkvWithID(mmapID: String): MMKV =
            MMKV(appContext.getSharedPreferences(mmapID, Context.MODE_PRIVATE))
    }
}
