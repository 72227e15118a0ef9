/*
 * Mutable parent entry holding sort order, type, id, title and context.
 */
package com.renlevex.app.activities.main.model

import com.selladex.lib_base.utils.IKeepAll

class ItemParentModel : IKeepAll {
    var sort = 0
    var type = 0
    var id = ""
    var title = ""
    var context = ""
}
