/*
 * Holds one prompt template with a sort index, title and content.
 */
package com.renlevex.app.db.model

import com.selladex.lib_base.utils.IKeepAll

/**
 * 左侧用的，提示词模板
 */
class TemplateModel : IKeepAll {
    var id = 0
    var sortIndex = 0
    var title = ""
    var content = ""
}
