package app.network

import g.b0
import java.net.Proxy
import java.util.concurrent.TimeUnit

object HttpClientFactory {

    /**
     * This uses a direct connection with no proxy, and passes the same seconds value to three
     * builder timeouts.
     */
    fun createBuilder(timeout: Long): b0.a {
        val builder = b0.a()
        builder.J(Proxy.NO_PROXY)
        builder.c(timeout, TimeUnit.SECONDS)
        builder.L(timeout, TimeUnit.SECONDS)
        builder.K(timeout, TimeUnit.SECONDS)
        return builder
    }
}
