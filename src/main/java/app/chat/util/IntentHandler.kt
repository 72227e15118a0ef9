package app.chat.util

import android.app.Activity
import android.content.Intent
import android.os.Bundle

object IntentHandler {

    /**
     * Text shared to the activity (type "text/plain" with Intent.EXTRA_TEXT) goes into the input
     * field attached through InputBinder, cursor at its end. Any other extras are left alone.
     */
    fun handle(extras: Bundle, type: String?, activity: Activity) {
        if (type != "text/plain") return
        val text = extras.getCharSequence(Intent.EXTRA_TEXT)
        if (text.isNullOrEmpty()) return
        InputBinder.bind(activity).editText?.apply {
            setText(text)
            setSelection(length())
        }
    }
}
