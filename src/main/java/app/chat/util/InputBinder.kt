package app.chat.util

import android.app.Activity
import android.widget.EditText
import java.lang.ref.WeakReference
import java.util.WeakHashMap

/**
 * Remembers, per activity, the EditText that the chat's input goes into (see IntentHandler).
 * Both the activity and the EditText are held weakly, so neither is kept alive by this.
 */
class InputBinder private constructor() {

    private var editTextRef: WeakReference<EditText>? = null

    val editText: EditText?
        get() = editTextRef?.get()

    fun attach(editText: EditText?): InputBinder {
        editTextRef = editText?.let { WeakReference(it) }
        return this
    }

    companion object {
        private val binders = WeakHashMap<Activity, InputBinder>()

        /**
         * The same activity always gets the same binder.
         */
        fun bind(activity: Activity): InputBinder {
            return binders.getOrPut(activity) { InputBinder() }
        }
    }
}
