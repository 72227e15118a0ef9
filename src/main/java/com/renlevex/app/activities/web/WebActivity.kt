/*
 * Shows a web page inside an AgentWeb view, using the URL and optional title from a serialized
 * WebModel that start puts in the intent. initView sets up the title bar, then initWeb reads the
 * model, builds the web view, registers a script bridge and picks a cache mode from the network
 * state. webUrl is shared state: permission requests are granted only to pages whose scheme, host
 * and port match it. Back presses, key events and lifecycle calls are forwarded to the AgentWeb
 * instance, and the activity closes when no URL or no instance exists.
 */
package com.renlevex.app.activities.web

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.view.KeyEvent
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.LinearLayout

import com.hjq.bar.OnTitleBarListener

import com.hjq.bar.TitleBar
import com.just.agentweb.AgentWeb
import com.just.agentweb.AgentWebConfig
import com.just.agentweb.AgentWebUtils
import com.just.agentweb.DefaultWebClient
import com.just.agentweb.WebChromeClient
import com.just.agentweb.WebViewClient
import com.renlevex.app.R
import com.renlevex.app.activities.AppBaseActivity
import app.logging.DebugLog

class WebActivity : AppBaseActivity() {

    /**
     * Stays null until initWeb builds it; onResume finishes the activity while it is still null.
     */
    private var agentWeb: AgentWeb? = null

    private var model: WebModel? = null

    private var webUrl: String? = null

    /**
     * Registered under the script name "JsBridge"; the constructor arguments are not kept.
     */
    class WebJsBridge(activity: Activity, webUrl: String) {
        // Exposed to page scripts; currently does nothing.
        @JavascriptInterface
        fun openDrawOverlays() {
        }
    }

    override fun getLayoutId(): Int
        = R.layout.activity_web

    override fun initView() {
        setupTitleBar()
        initWeb()
    }

    fun setupTitleBar() {
        findViewById<TitleBar>(R.id.titleBar).setOnTitleBarListener(object : OnTitleBarListener {
            override fun onLeftClick(bar: TitleBar) {
                super.onLeftClick(bar)
                // If agentWeb is null, the comparison is also false, so the button does nothing.
                if (agentWeb?.back() == false) {
                    finish()
                }
            }
        })
    }

    @SuppressLint("SetJavaScriptEnabled")
    fun initWeb() {
        try {
            val modelInfo = intent?.getSerializableExtra(EXTRA_DATA_KEY)
            model = if (modelInfo is WebModel) {
                modelInfo
            } else {
                // This return skips the webUrl check below, so the activity is not finished here;
                // onResume closes it later because agentWeb is still null.
                return
            }
            webUrl = model?.url
            DebugLog.debug(logTag,"URL=$webUrl")
            findViewById<TitleBar>(R.id.titleBar)?.setTitle(model?.title ?: "")
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // webUrl is also null if an exception was thrown before it was assigned.
        if (webUrl == null) {
            finish()
            return
        }
        // -1 is MATCH_PARENT, so the web view fills the container in both directions.
        agentWeb = AgentWeb.with(this)
                .setAgentWebParent(findViewById<LinearLayout>(R.id.container), LinearLayout.LayoutParams(-1, -1))
                .useDefaultIndicator()
                .setWebChromeClient(webChromeClient)
                .setWebViewClient(webViewClient)
                .setMainFrameErrorView(R.layout.agentweb_error_page, -1)
                .setSecurityType(AgentWeb.SecurityType.STRICT_CHECK)
                .setOpenOtherPageWays(DefaultWebClient.OpenOtherPageWays.ASK)//打开其他应用时，弹窗咨询用户是否前往其他应用
                .interceptUnkownUrl()
                .createAgentWeb()
                .ready()
                .go(webUrl)
        agentWeb?.let { webAgent ->
            webAgent.jsInterfaceHolder?.let { it ->
                it.addJavaObject("JsBridge", webUrl?.let { url -> WebJsBridge(this, url) })
            }
        }

        agentWeb?.webCreator?.webView?.let { it ->
            agentWeb?.run {
                agentWebSettings?.webSettings?.run {
                    useWideViewPort = true
                    // When online, the cache is always bypassed; when offline, cached pages are
                    // used before the network is tried.
                    cacheMode = if (AgentWebUtils.checkNetwork(it.context)) {
                        WebSettings.LOAD_NO_CACHE
                    } else {
                        WebSettings.LOAD_CACHE_ELSE_NETWORK
                    }//如果网络不可用，就从本地获取。
                }
            }
        }
    }


    /**
     * Property initializers run when the activity is constructed, so this client exists before
     * initWeb passes it to the builder.
     */
    private val webChromeClient: WebChromeClient? = object : WebChromeClient() {
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        override fun onPermissionRequest(request: PermissionRequest) {
            // The decision is posted to the UI thread, and each requested resource is granted or
            // denied in one call.
            runOnUiThread {
                if (isPageOrigin(request.origin)) {
                    request.grant(request.resources)
                } else {
                    request.deny()
                }
            }
        }

        override fun onReceivedTitle(view: WebView?, title: String?) {
            super.onReceivedTitle(view, title)
            DebugLog.info(logTag, "title=$title")
            // The page's own title is shown only when the model is null or has an empty title.
            val str = if(model==null) "" else model?.title
            if(str==null || str==""){
                val titleBar = findViewById<TitleBar>(R.id.titleBar);
                titleBar.setTitle(title)
            }
        }

        // The request is consumed without opening a chooser.
        override fun onShowFileChooser(webView: WebView?, uploadMsg: ValueCallback<Array<Uri>>, fileChooserParams: android.webkit.WebChromeClient.FileChooserParams?): Boolean {
            // Returning true claims the chooser, but uploadMsg is never invoked.
            return true
        }

    }

    private fun isPageOrigin(origin: Uri?): Boolean {
        val base = webUrl?.let { Uri.parse(it) } ?: return false
        // A base URL without a host, or a null origin, always leads to denial.
        if (origin == null || base.host.isNullOrEmpty()) return false
        return origin.scheme.equals(base.scheme, ignoreCase = true) &&
                origin.host.equals(base.host, ignoreCase = true) &&
                origin.port == base.port
    }

    private val webViewClient: WebViewClient? = object : WebViewClient() {
        // Each request URL is logged, and the request is then handled by the default client.
        override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
            DebugLog.info(logTag, "shouldInterceptRequest---request.url=${request?.url}")
            return super.shouldInterceptRequest(view, request)
        }
    }


    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // AgentWeb consumes the key when it can handle it, for example by stepping back through
        // its history; otherwise the activity handles the key.
        if (agentWeb?.handleKeyEvent(keyCode, event) == true) {
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onPause() {
        // The web view is paused before the activity's own onPause runs.
        agentWeb?.webLifeCycle?.onPause()
        super.onPause()
    }

    override fun onResume() {
        agentWeb?.webLifeCycle?.onResume()
        if (agentWeb == null) {
            finish()
        }
        super.onResume()
    }

    override fun onDestroy() {
        super.onDestroy()
        agentWeb?.webLifeCycle?.onDestroy()
        // The disk cache is cleared every time the activity is destroyed.
        AgentWebConfig.clearDiskCache(this)
    }

    companion object {

        /**
         * The same key is used by start to write the model and by initWeb to read it.
         */
        private val EXTRA_DATA_KEY = "key_data"

        fun start(mContext: Context, data: WebModel) {
            val intent = Intent(mContext, WebActivity::class.java)
            // WebModel is Serializable, so it is stored as a serializable extra.
            intent.putExtra(EXTRA_DATA_KEY, data)
            mContext.startActivity(intent)
        }

    }
}
