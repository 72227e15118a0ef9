/*
 * Holds one chat reply's text and an optional image URL.
 */
package com.renlevex.app.activities.chat.model

import com.selladex.lib_base.utils.IKeepAll

class ChatRespContent(var content: String, var imgUrl: String? = null) : IKeepAll {

}
