/*
 * Serializable, mutable settings for one item field: nullable ids and required flag, a tip, a type
 * code, and a length limit defaulting to -1.
 */
package com.renlevex.app.activities.main.model

import com.selladex.lib_base.utils.IKeepAll
import java.io.Serializable

class ItemInfoConfig : Serializable, IKeepAll {
    var id: Int? = null
    var itemId: Int? = null
    var required: Int? = null
    var tip: String? = null
    var type = 0
    var maxLength = -1
    var tempMark: String = ""
    var title: String = ""
}
