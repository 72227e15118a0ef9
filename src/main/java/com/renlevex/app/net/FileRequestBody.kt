/*
 * Streams a File as an OkHttp request body: the length comes from File.length, the media type from
 * HttpService.getMimeTypeOf, and writeTo copies the file into the sink.
 */
package com.renlevex.app.net

import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okio.BufferedSink
import okio.source
import java.io.File
import java.io.FileInputStream
import java.io.IOException

internal class FileRequestBody(
    private val file: File,
) : RequestBody() {
    override fun contentLength(): Long {
        return file.length()
    }

    override fun contentType(): MediaType? {
        // An unknown or malformed MIME string gives a null content type.
        return HttpService.getMimeTypeOf(file)?.toMediaTypeOrNull()
    }

    @Throws(IOException::class)
    override fun writeTo(sink: BufferedSink) {
        FileInputStream(file).use {
            sink.writeAll(it.source())
        }
    }
}
