/*
 * Exposes IBaseResp<PayModel> as a Type so Gson can build PayModel data.
 */
package com.renlevex.app.net

import com.google.gson.reflect.TypeToken
import com.renlevex.app.activities.mine.model.PayModel

internal class PayTypeToken : TypeToken<IBaseResp<PayModel>>()
