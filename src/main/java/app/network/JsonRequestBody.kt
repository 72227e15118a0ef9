package app.network

import g.e0
import g.z

class JsonRequestBody {

    private var json: String = ""

    /**
     * Returns this so that calls can be chained.
     */
    fun setJson(json: String): JsonRequestBody {
        this.json = json
        return this
    }

    /**
     * The body is rebuilt from the current json on each call.
     */
    fun toRequestBody(): e0 {
        val mediaType = z.f.a("application/json; charset=utf-8")
        val body = e0.b(json, mediaType)
        return body
    }
}
