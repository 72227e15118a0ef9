/*
 * Holds the five required string fields of a signed payment payload carried by PayModel.
 */
package com.renlevex.app.activities.mine.model

import com.selladex.lib_base.utils.IKeepAll

class WxPayModel(
    var partnerId: String,
    var prepayId: String,
    var nonceStr: String,
    var timestamp: String,
    var sign: String,
) : IKeepAll
