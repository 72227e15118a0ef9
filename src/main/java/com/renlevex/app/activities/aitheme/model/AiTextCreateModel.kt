/*
 * Holds one AI text creation entry: its id, title, type and item key, plus an optional list of
 * input field configs, each of which can carry its own list of selectable options.
 */
package com.renlevex.app.activities.aitheme.model

import com.selladex.lib_base.utils.IKeepAll

class AiTextCreateModel(
    var id: Int,
    var title: String,
    var type: Int,
    var itemKey: String,
    var configs: ArrayList<ItemConfigModel>? = null
) : IKeepAll {
    class ItemConfigModel : IKeepAll {
        var title: String = ""
        var input_key: String = ""
        var input_hint: String = ""

        /** Maximum input length; -1 (or any value below 1) sets no limit. */
        var len: Int = -1
        var selectItems: ArrayList<SelectItemModel>? = null
        var canEmpty: Boolean = false
    }

    class SelectItemModel : IKeepAll {
        var value: String = ""

        var title: String = ""
    }
}
