/*
 * Uploads a file as a multipart form with a fileName field and an uploadFile part streamed by
 * FileRequestBody, then parses the JSON reply and reports the result through runOnMain. Any
 * exception, including a parse failure, goes to UploadErrorCallback instead.
 */
package com.renlevex.app.net

import app.network.HttpClientFactory
import okhttp3.MultipartBody
import okhttp3.Request
import java.io.File
import app.common.GsonUtil
import app.util.thread.runOnMain

internal class UploadFileTask(
    private val mFile: File,
    private val callback: (Boolean, String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        try {
            // Each upload builds its own client from HttpClientFactory instead of using
            // HttpClientHolder.
            val client = HttpClientFactory.createBuilder(600).build()
            val body = MultipartBody.Builder().apply {
                setType(MultipartBody.FORM)
                addFormDataPart("fileName", mFile.name)
                addFormDataPart("uploadFile", mFile.name, FileRequestBody(mFile))
            }.build()
            val real = "/other/file/commonUpload"
            val url = HttpService.getBaseUrl() + real
            // When HttpService.isDebug is set, a fixed absolute URL replaces the one built from
            // getBaseUrl.
            val baseUrl: String = if (HttpService.isDebug) "https://www.service.example/other/file/commonUpload" else url
            val request = Request.Builder().apply {
                url(baseUrl)
                post(body)
            }
            // OkHttp does not throw on non-2xx status codes, so error replies are still parsed;
            // only thrown exceptions take the error path.
            val response = client.newCall(request.build()).execute()
            val responseData: String? = response.body?.string()
            val resp: IBaseResp<HttpService.UploadModel> =
                GsonUtil.gson.fromJson(responseData, UploadTypeToken().type)
            runOnMain(UploadFileCallback(resp, callback))
        } catch (e: Exception) {
            e.printStackTrace()
            runOnMain(UploadErrorCallback(callback, e))
        }
    }
}
