/*
 * Runs OkHttp requests synchronously on the calling thread through the subclass's client and
 * returns the response body as text, or null if the call throws.
 */
package app.network

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

abstract class BaseHttpClient {

    abstract val client: OkHttpClient

    /**
     * string() reads the whole body and closes it; a response without a body gives null, and an
     * error status still returns its body.
     */
    fun readBody(response: Response): String? = response.body?.string()

    fun execute(request: Request): String? {
        return try {
            val response = client.newCall(request).execute()
            readBody(response)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
}
