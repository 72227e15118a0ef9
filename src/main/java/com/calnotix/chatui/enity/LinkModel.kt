/*
 * Serializable holder for a single title string.
 */
package com.calnotix.chatui.enity

import com.selladex.lib_base.utils.IKeepAll
import java.io.Serializable

class LinkModel(
    var title:String
):IKeepAll, Serializable
