package com.renlevex.app.net

import common.base.utils.thread.ThreadUtils
import common.base.utils.http.NetClientFactory
import common.base.utils.json.getGson
import okhttp3.MultipartBody
import okhttp3.Request
import java.io.File

internal class UploadFileTask(
    private val mFile: File,
    private val callback: (Boolean, String) -> Unit,
) : () -> Unit {
    /**
     * Any failure, including bad JSON, is caught and reported through UploadErrorCallback on the
     * UI thread.
     */
    override fun invoke() {
        try {
            // Uses its own client with a long timeout instead of the shared holder.
            val client = NetClientFactory.withTimeout(600).build()
            val body = MultipartBody.Builder().apply {
                setType(MultipartBody.FORM)
                addFormDataPart("fileName", mFile.name)
                addFormDataPart("uploadFile", mFile.name, FileRequestBody(mFile))
            }.build()
            val real = "/other/file/commonUpload"
            val url = HttpService.baseUrl + real
            // In debug builds the upload goes to a fixed address instead of baseUrl.
            val baseUrl: String = if (HttpService.isDebug) "https://www.service.example/other/file/commonUpload" else url
            val request = Request.Builder().apply {
                url(baseUrl)
                post(body)
            }
            val response = client.newCall(request.build()).execute()
            val responseData: String? = response.body?.string()
            val resp: IBaseResp<HttpService.UploadModel> =
                getGson().fromJson(responseData, UploadTypeToken().type)
            ThreadUtils.runOnUiThread(UploadFileCallback(resp, callback))
        } catch (e: Exception) {
            e.printStackTrace()
            ThreadUtils.runOnUiThread(UploadErrorCallback(callback, e))
        }
    }
}
