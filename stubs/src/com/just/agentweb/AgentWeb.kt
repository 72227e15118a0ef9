/*
 * Stand-in for AgentWeb (com.just.agentweb), which Maven Central does not serve here: a thin
 * wrapper that hands on to android.webkit.WebView, with only the members the app calls.
 */
package com.just.agentweb

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ProgressBar

/**
 * Builds a WebView in the given parent with JavaScript and DOM storage on, an optional top
 * progress bar and an optional hidden error view that replaces the page on a main-frame error; the
 * Builder gathers options, and createAgentWeb then go construct it and load the URL.
 */
class AgentWeb private constructor(builder: Builder) {

    enum class SecurityType { DEFAULT_CHECK, STRICT_CHECK }

    private val activity = builder.activity
    private val webView = WebView(activity)
    private val errorView: View? =
        if (builder.errorLayout > 0) View.inflate(activity, builder.errorLayout, null) else null
    private val indicator: ProgressBar? =
        if (builder.indicator) ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal) else null

    val webCreator = WebCreator(webView)
    val agentWebSettings = AgentWebSettings(webView.settings)
    val jsInterfaceHolder = JsInterfaceHolder(webView)
    val webLifeCycle = WebLifeCycle(webView)

    init {
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        builder.parent.addView(webView, builder.layoutParams)
        indicator?.let { builder.parent.addView(it, 0, ViewGroup.LayoutParams(-1, 6)) }
        errorView?.let {
            it.visibility = View.GONE
            builder.parent.addView(it, builder.layoutParams)
        }
        val chrome = builder.chromeClient ?: WebChromeClient()
        chrome.onProgress = { progress ->
            indicator?.progress = progress
            indicator?.visibility = if (progress in 1..99) View.VISIBLE else View.GONE
        }
        webView.webChromeClient = chrome
        val client = builder.viewClient ?: WebViewClient()
        client.onMainFrameError = {
            webView.visibility = View.GONE
            errorView?.visibility = View.VISIBLE
        }
        client.onOtherScheme = { url -> openOtherPage(url, builder) }
        webView.webViewClient = client
    }

    /** A link to another app: refused when unknown links are intercepted, else the user is asked. */
    private fun openOtherPage(url: String, builder: Builder): Boolean {
        if (builder.interceptUnknownUrl) return true
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        if (intent.resolveActivity(activity.packageManager) == null) return true
        if (builder.openOtherPageWays == DefaultWebClient.OpenOtherPageWays.ASK) {
            AlertDialog.Builder(activity).setMessage("是否打开其他应用？")
                .setPositiveButton("打开") { _, _ -> activity.startActivity(intent) }
                .setNegativeButton("取消", null).show()
        } else if (builder.openOtherPageWays == DefaultWebClient.OpenOtherPageWays.DERECT) {
            activity.startActivity(intent)
        }
        return true
    }

    /** Goes back in the page history; false when there is nothing to go back to. */
    fun back(): Boolean {
        if (webView.canGoBack()) {
            webView.goBack()
            return true
        }
        return false
    }

    fun handleKeyEvent(keyCode: Int, event: KeyEvent?): Boolean =
        keyCode == KeyEvent.KEYCODE_BACK && back()

    class Builder internal constructor(internal val activity: Activity) {
        internal lateinit var parent: ViewGroup
        internal var layoutParams: ViewGroup.LayoutParams? = null
        internal var indicator = false
        internal var chromeClient: WebChromeClient? = null
        internal var viewClient: WebViewClient? = null
        internal var errorLayout = -1
        internal var openOtherPageWays: DefaultWebClient.OpenOtherPageWays? = null
        internal var interceptUnknownUrl = false

        fun setAgentWebParent(parent: ViewGroup, layoutParams: ViewGroup.LayoutParams) = apply {
            this.parent = parent
            this.layoutParams = layoutParams
        }

        fun useDefaultIndicator() = apply { indicator = true }
        fun setWebChromeClient(client: WebChromeClient?) = apply { chromeClient = client }
        fun setWebViewClient(client: WebViewClient?) = apply { viewClient = client }
        // The clickViewId argument is ignored in this stub, so nothing in the error view reloads
        // the page, unlike AgentWeb, which reloads on a click on that view.
        fun setMainFrameErrorView(layoutRes: Int, clickViewId: Int) = apply { errorLayout = layoutRes }
        // The security type is ignored in this stub.
        fun setSecurityType(type: SecurityType) = this
        fun setOpenOtherPageWays(ways: DefaultWebClient.OpenOtherPageWays) = apply { openOtherPageWays = ways }
        fun interceptUnkownUrl() = apply { interceptUnknownUrl = true }
        fun createAgentWeb() = PreAgentWeb(this)
    }

    class PreAgentWeb internal constructor(private val builder: Builder) {
        fun ready() = this

        fun go(url: String?): AgentWeb = AgentWeb(builder).also { web ->
            url?.let { web.webCreator.webView.loadUrl(it) }
        }
    }

    class WebCreator(val webView: WebView)

    class AgentWebSettings(val webSettings: WebSettings)

    class JsInterfaceHolder(private val webView: WebView) {
        fun addJavaObject(name: String, obj: Any?): JsInterfaceHolder {
            obj?.let { webView.addJavascriptInterface(it, name) }
            return this
        }
    }

    class WebLifeCycle(private val webView: WebView) {
        fun onPause() = webView.onPause()
        fun onResume() = webView.onResume()
        fun onDestroy() = webView.destroy()
    }

    companion object {
        @JvmStatic
        fun with(activity: Activity) = Builder(activity)
    }
}
