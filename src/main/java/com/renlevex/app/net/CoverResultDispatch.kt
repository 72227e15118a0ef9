/*
 * Delivers one cover-generation result to the caller as a no-argument task, which lets it be
 * posted to the main thread. On success it builds content from the map; on failure it toasts the
 * message and passes it on with null content.
 */
package com.renlevex.app.net

import app.core.showToast
import com.renlevex.app.activities.chat.model.ChatRespContent

internal class CoverResultDispatch(
    private val success: Boolean,
    private val map: HashMap<String, Any?>?,
    private val callback: (msg: String?, result: ChatRespContent?) -> Unit,
    private val msg: String
) : () -> Unit {
    override fun invoke() {
        if (success) {
            // A null map or missing key gives an empty string, so on success the content is never
            // null.
            val hintText = map?.get("hintText")?.toString() ?: ""
            val imgUrl = map?.get("imgUrl")?.toString() ?: ""
            val content = ChatRespContent(hintText, imgUrl)
            callback.invoke(null, content)
        } else {
            showToast(msg)
            callback.invoke(msg, null)
        }
    }
}
