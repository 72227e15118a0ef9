package app.chat.recorder

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow

/**
 * Shows container (the microphone layout) in the middle of the activity's window while recording.
 */
class RecordingPopup(
    private val activity: Activity?,
    container: View,
) : PopupWindow(container, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT) {

    fun show() {
        val decorView = activity?.window?.decorView ?: return
        showAtLocation(decorView, Gravity.CENTER, 0, 0)
    }
}
