/*
 * Stand-in for AgentWeb's web clients (com.just.agentweb), which Maven Central does not serve
 * here: the android.webkit clients, reporting progress, main-frame errors and links to other apps
 * to the AgentWeb that uses them.
 */
package com.just.agentweb

import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView

open class WebChromeClient : android.webkit.WebChromeClient() {
    internal var onProgress: ((Int) -> Unit)? = null

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        super.onProgressChanged(view, newProgress)
        onProgress?.invoke(newProgress)
    }
}

open class WebViewClient : android.webkit.WebViewClient() {
    internal var onMainFrameError: (() -> Unit)? = null
    internal var onOtherScheme: ((String) -> Boolean)? = null

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        super.onReceivedError(view, request, error)
        if (request?.isForMainFrame == true) onMainFrameError?.invoke()
    }

    /**
     * Non-http(s) links go to the owning AgentWeb; with no handler set, the WebView loads them
     * itself.
     */
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        val url = request?.url?.toString() ?: return false
        if (url.startsWith("http://") || url.startsWith("https://")) return false
        return onOtherScheme?.invoke(url) ?: false
    }
}

class DefaultWebClient {
    enum class OpenOtherPageWays { DERECT, ASK, DISALLOW }
}
