package app.network

import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Test
import java.net.Proxy

class NetworkTest {

    @Test
    fun jsonRequestBodyCarriesTheJsonAsUtf8() {
        val body = JsonRequestBody().setJson("{\"a\":\"中\"}").toRequestBody()
        assertEquals("application/json; charset=utf-8", body.contentType().toString())
        val buffer = Buffer().also { body.writeTo(it) }
        assertEquals("{\"a\":\"中\"}", buffer.readUtf8())
    }

    @Test
    fun clientBuilderGoesDirectWithOneTimeout() {
        val client = HttpClientFactory.createBuilder(180L).build()
        assertEquals(Proxy.NO_PROXY, client.proxy)
        assertEquals(180_000, client.connectTimeoutMillis)
        assertEquals(180_000, client.readTimeoutMillis)
        assertEquals(180_000, client.writeTimeoutMillis)
    }
}
