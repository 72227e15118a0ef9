/*
 * Serializable holder of a fixed user role id, a reassignable child id, and optional title and
 * content.
 */
package com.renlevex.app.activities.main.model

import com.selladex.lib_base.utils.IKeepAll
import java.io.Serializable

class EditModel(
    val userRoleId: String,
    var childId: String,
    val title: String? = null,
    val content: String? = null
) : Serializable, IKeepAll {
}
