package app.chat.ui.listener

import android.view.View
import android.widget.ImageView

/**
 * Clicks on chat rows; position is the row's adapter position. Every method has an empty default,
 * so a listener overrides only what it handles.
 */
interface OnItemClickListener {
    fun onContentClick(view: View, position: Int) {}

    fun onContentLongClick(view: View, position: Int) {}

    fun onImageClick(view: View, position: Int) {}

    fun onImageLongClick(view: View, position: Int) {}

    fun onTextClick(view: View?, text: String?) {}

    fun onTextLongClick(view: View, position: Int) {}

    /**
     * A suggestion link under a reply is asked as a question, the same as a clicked text.
     */
    fun onLinkClick(view: View, text: String) {
        onTextClick(view, text)
    }

    fun onHeaderClick(position: Int) {}

    fun onFileClick(view: View, position: Int) {}

    fun onFileLongClick(view: View, position: Int) {}

    fun onVoiceClick(imageView: ImageView, position: Int) {}

    fun onVoiceLongClick(view: View, position: Int) {}
}
