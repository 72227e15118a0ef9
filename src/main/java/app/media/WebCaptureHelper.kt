package app.media

import android.webkit.WebView
import app.util.thread.postToIoThread
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Opens a shared note link in the given (hidden) web view and captures the note behind it: its
 * text (title and description) or its image addresses, read from the page the link leads to.
 * Callbacks come on a background thread; an empty or failed capture reports an empty list.
 */
class WebCaptureHelper(private val webView: WebView) {

    interface Callback {
        fun onImagesCaptured(imgList: List<String>) {}
        fun onContentCaptured(list: List<String>?) {}
    }

    private var callback: Callback? = null
    private var url: String? = null
    private val client = OkHttpClient()

    fun setCallback(callback: Callback) {
        this.callback = callback
    }

    fun loadUrl(url: String) {
        this.url = url
        webView.loadUrl(url)
    }

    fun scheduleContentCapture() {
        capture { html ->
            val title = meta(html, "og:title") ?: Regex("<title[^>]*>(.*?)</title>", RegexOption.DOT_MATCHES_ALL)
                .find(html)?.groupValues?.get(1)?.trim()
            val desc = meta(html, "og:description") ?: meta(html, "description")
            callback?.onContentCaptured(listOfNotNull(title, desc).filter { it.isNotEmpty() })
        }
    }

    fun scheduleImgCapture() {
        capture { html ->
            val images = Regex("<meta[^>]+(?:property|name)=\"og:image\"[^>]+content=\"([^\"]+)\"").findAll(html)
                .map { it.groupValues[1] }.toList()
            callback?.onImagesCaptured(images.distinct())
        }
    }

    private fun capture(parse: (String) -> Unit) {
        val target = url ?: return
        postToIoThread {
            val html = try {
                client.newCall(Request.Builder().url(target).build()).execute().use { it.body?.string() }
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
            parse(html.orEmpty())
        }
    }

    private fun meta(html: String, name: String): String? =
        Regex("<meta[^>]+(?:property|name)=\"$name\"[^>]+content=\"([^\"]*)\"").find(html)?.groupValues?.get(1)?.trim()
}
