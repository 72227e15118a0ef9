/*
 * Thin layer over android.util.Log that drops null or empty messages at every level. This includes
 * the traced error, so a Throwable passed without a message is not logged.
 */
package app.logging

import android.util.Log

class LogWrapper {

    fun debug(tag: String, s: String?) {
        if (s == null || s.isEmpty()) {
            return
        }
        Log.d(tag, s)
    }

    fun error(tag: String, s: String?) {
        if (s == null || s.isEmpty()) {
            return
        }
        Log.e(tag, s)
    }

    fun errorWithTrace(tag: String, s: String?, tr: Throwable?) {
        if (s == null || s.isEmpty()) {
            return
        }
        Log.e(tag, s, tr)
    }

    fun info(tag: String, s: String?) {
        if (s == null || s.isEmpty()) {
            return
        }
        Log.i(tag, s)
    }
}
