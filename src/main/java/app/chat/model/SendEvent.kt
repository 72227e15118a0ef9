/*
 * Payload posted after a send: message, self-sent flag, optional detail text.
 */
package app.chat.model

import com.calnotix.chatui.enity.MessageInfo

class SendEvent(
    val info: MessageInfo,
    val selfSent: Boolean,
    val detail: String? = null,
)
