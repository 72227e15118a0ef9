/*
 * Builds an OkHttp request body with a JSON media type from a string set through a chaining
 * setter; if the string is never set, the body has no content.
 */
package app.network

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

class JsonRequestBody {

    private var json: String = ""

    fun setJson(json: String): JsonRequestBody {
        this.json = json
        return this
    }

    fun toRequestBody(): RequestBody {
        // The charset in the media type makes toRequestBody encode the string as UTF-8.
        val mediaType = "application/json; charset=utf-8".toMediaType()
        return json.toRequestBody(mediaType)
    }
}
