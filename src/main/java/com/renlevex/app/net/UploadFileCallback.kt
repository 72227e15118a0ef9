/*
 * Passes isOk() and the uploaded fileName to callback, with an empty string when data is null.
 */
package com.renlevex.app.net

internal class UploadFileCallback(
    private val result: IBaseResp<HttpService.UploadModel>,
    private val callback: (Boolean, String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        callback(result.isOk(), result.data?.fileName ?: "")
    }
}
