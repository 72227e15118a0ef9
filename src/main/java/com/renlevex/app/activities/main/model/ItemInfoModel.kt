/*
 * Serializable record of one item's display data: texts, icon references, example title and
 * content, and a model key and id, all defaulting to empty strings rather than null.
 */
package com.renlevex.app.activities.main.model

import com.selladex.lib_base.utils.IKeepAll
import java.io.Serializable

class ItemInfoModel : Serializable, IKeepAll {
    var id: String = ""
    var pId: String = ""
    var title: String = ""
    var context: String = ""
    var userDesc: String = ""
    var userIcon: String = ""
    var bgIcon: String = ""
    var infoIcon: String = ""
    var examTitle: String = ""
    var examContent: String = ""
    var modelKey: String = ""
    var modelId: String = ""
}
