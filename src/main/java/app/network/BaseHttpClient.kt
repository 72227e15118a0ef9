package app.network

import g.b0
import g.d0
import g.f0

abstract class BaseHttpClient {

    abstract fun createClient(): b0

    fun readBody(response: f0): String? = response.a()?.string()

    /**
     * On any exception this prints the stack trace and returns null, so null means either a
     * failure or no body.
     */
    fun execute2(request: d0): String? {
        return try {
            val response = createClient().a(request).execute()
            readBody(response)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
}
