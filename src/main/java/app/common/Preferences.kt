/*
 * Wraps an MMKV store with typed read and write helpers. The constructor opens a store whose ID is
 * based on the package name. create runs that constructor and then swaps in a store with the given
 * name, so it opens two stores. Every method handles a null store: reads return the default or
 * null, and writes do nothing.
 */
package app.common

import android.content.Context
import com.tencent.mmkv.MMKV

class Preferences(context: Context) {

    private var store: MMKV? = null

    init {
        val prefix = context.packageName ?: ""
        // For example, package com.example gives the ID "com.example_teleprompter".
        val fileName = if (prefix.isEmpty()) "teleprompter" else "${prefix}_teleprompter"
        store = MMKV.mmkvWithID(fileName)
    }

    fun getBoolean(key: String, defaultValue: Boolean): Boolean {
        return if (store != null) {
            store!!.decodeBool(key, defaultValue)
        } else {
            defaultValue
        }
    }

    fun getString(key: String): String? {
        return if (store != null) {
            // A missing key yields the empty default, so null comes back only when no store is
            // set.
            store!!.decodeString(key, "")
        } else {
            null
        }
    }

    fun put(key: String, value: Any?) {
        // Only the listed types are written; null and any other type are ignored, so put never
        // removes a key, and remove must be used for that.
        when (value) {
            is String -> store?.encode(key, value)
            is Float -> store?.encode(key, value)
            is Boolean -> store?.encode(key, value)
            is Int -> store?.encode(key, value)
            is Long -> store?.encode(key, value)
            is Double -> store?.encode(key, value)
            is ByteArray -> store?.encode(key, value)
            null -> {}
            else -> {}
        }
    }

    fun remove(key: String) {
        store?.removeValueForKey(key)
    }

    companion object {

        fun create(context: Context, name: String): Preferences {
            val preferences = Preferences(context)
            preferences.store = MMKV.mmkvWithID(name)
            return preferences
        }
    }
}
