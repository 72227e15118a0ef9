/*
 * Pay order result: an id plus two optional payment payloads, either may be null.
 */
package com.renlevex.app.activities.mine.model

import com.selladex.lib_base.utils.IKeepAll

class PayModel(
    var id: String,
    var wxPayModel: WxPayModel? = null,
    var zfbPayModel: String? = null,
) : IKeepAll
