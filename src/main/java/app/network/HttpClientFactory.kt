/*
 * Creates OkHttp builders that use one timeout, in seconds, for connect, read and write, and that
 * bypass any system proxy.
 */
package app.network

import okhttp3.OkHttpClient
import java.net.Proxy
import java.util.concurrent.TimeUnit

object HttpClientFactory {

    fun createBuilder(timeout: Long): OkHttpClient.Builder {
        val builder = OkHttpClient.Builder()
        // NO_PROXY makes connections go direct even when the device has a proxy configured.
        builder.proxy(Proxy.NO_PROXY)
        builder.connectTimeout(timeout, TimeUnit.SECONDS)
        builder.readTimeout(timeout, TimeUnit.SECONDS)
        builder.writeTimeout(timeout, TimeUnit.SECONDS)
        return builder
    }
}
