/*
 * Serializable URL and optional title that are passed to WebActivity.
 */
package com.renlevex.app.activities.web

import com.selladex.lib_base.utils.IKeepAll

import java.io.Serializable

class WebModel(val url: String, val title: String = "") : IKeepAll, Serializable {

}
