package app.chat.recorder

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow

/**
 * The popup that holds container (the microphone layout) over the activity while recording.
 */
class RecordingPopup(
    activity: Activity?,
    container: View,
) : PopupWindow(container, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
