/*
 * Delivers a payment response to an optional callback; when callback is null, invoke does nothing.
 */
package com.renlevex.app.net

import com.renlevex.app.activities.mine.model.PayModel

internal class PayCallback(
    private val callback: ((IBaseResp<PayModel>) -> Unit)?,
    private val resp: IBaseResp<PayModel>,
) : () -> Unit {
    override fun invoke() {
        callback?.invoke(resp)
    }
}
