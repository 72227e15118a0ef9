/*
 * Stand-in for the app's backend API, used by tests and the start command: the HTTP plumbing.
 * Reads a request's parameters (query, form, JSON or multipart) and writes replies.
 */
package stubs.backend

import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartReader
import okio.Buffer
import java.net.URLDecoder

/** One incoming request: its path (repeated slashes folded), the mToken header and all its parameters. */
class Call(val method: String, val path: String, val token: String, val params: Map<String, String>, val files: Map<String, Upload>) {
    fun param(name: String): String = params[name].orEmpty().trim()
}

class Upload(val fileName: String, val contentType: String, val bytes: ByteArray)

/** A finished reply: HTTP status, content type and body. */
class Raw(val status: Int, val type: String, val bytes: ByteArray)

/** A request the server turns down with an API code and message (code 0 is never used here). */
class Refusal(val code: Int, message: String) : Exception(message)

fun readCall(ex: HttpExchange): Call {
    val params = LinkedHashMap<String, String>()
    val files = LinkedHashMap<String, Upload>()
    readForm(ex.requestURI.rawQuery, params)
    val type = ex.requestHeaders.getFirst("Content-Type").orEmpty()
    val body = ex.requestBody.use { it.readBytes() }
    when {
        type.startsWith("application/x-www-form-urlencoded") -> readForm(String(body, Charsets.UTF_8), params)
        type.startsWith("application/json") && body.isNotEmpty() -> {
            val json = JsonParser.parseString(String(body, Charsets.UTF_8))
            if (json.isJsonObject) for ((key, value) in json.asJsonObject.entrySet()) {
                if (!value.isJsonNull) params[key] = if (value.isJsonPrimitive) value.asString else value.toString()
            }
        }
        type.startsWith("multipart/") -> readMultipart(type, body, params, files)
    }
    val path = ex.requestURI.path.replace(Regex("/{2,}"), "/")
    return Call(ex.requestMethod, path, ex.requestHeaders.getFirst("mToken").orEmpty(), params, files)
}

private fun readForm(text: String?, into: MutableMap<String, String>) {
    if (text.isNullOrEmpty()) return
    for (pair in text.split('&')) {
        if (pair.isEmpty()) continue
        val key = URLDecoder.decode(pair.substringBefore('='), "UTF-8")
        into[key] = URLDecoder.decode(pair.substringAfter('=', ""), "UTF-8")
    }
}

private fun readMultipart(type: String, body: ByteArray, params: MutableMap<String, String>, files: MutableMap<String, Upload>) {
    val boundary = type.toMediaType().parameter("boundary") ?: throw Refusal(-1, "缺少multipart边界")
    MultipartReader(Buffer().write(body), boundary).use { reader ->
        while (true) {
            val part = reader.nextPart() ?: break
            val disposition = part.headers["Content-Disposition"].orEmpty()
            val name = Regex("(?:^|;)\\s*name=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1) ?: continue
            val fileName = Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
            val bytes = part.body.readByteArray()
            if (fileName == null) params[name] = String(bytes, Charsets.UTF_8)
            else files[name] = Upload(fileName, part.headers["Content-Type"] ?: "application/octet-stream", bytes)
        }
    }
}

fun writeReply(ex: HttpExchange, reply: Raw) {
    ex.responseHeaders.set("Content-Type", reply.type)
    ex.sendResponseHeaders(reply.status, if (reply.bytes.isEmpty()) -1 else reply.bytes.size.toLong())
    ex.responseBody.use { it.write(reply.bytes) }
}
