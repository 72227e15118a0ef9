package com.renlevex.app.net

import com.google.gson.reflect.TypeToken

/**
 * Keeps the generic argument so Gson can build UploadModel inside IBaseResp.
 */
internal class UploadTypeToken : TypeToken<IBaseResp<HttpService.UploadModel>>()
