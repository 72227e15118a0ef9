/*
 * Shows an HTML string in a WebView that fills this FrameLayout. The WebView is built and
 * configured once in init. setText then loads markup with no base URL. Page callbacks go through
 * PageClient, which calls onLoadFinished when a load ends. Download links are handed to another
 * app by onDownloadStart.
 */
package com.renlevex.app.activities.mine.widgets

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.util.AttributeSet
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout

/**
 *
 * Html 显示组件
 *
 */
class HtmlTextView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : FrameLayout(context, attrs, defStyle) {

    companion object {

        /**
         * Only the URL is used. The other download details are taken to match the listener
         * signature and are ignored.
         */
        private fun onDownloadStart(
            context: Context,
            url: String,
            userAgent: String?,
            contentDisposition: String?,
            mimetype: String?,
            contentLength: Long
        ) {
            // 调用系统浏览器下载 url；没有能打开它的应用时不做处理
            runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
        }


    }

    private var webView: WebView? = null

    init {
        // 初始化组件
        webView = WebView(context).apply {
            settings.apply {
                javaScriptEnabled = true
                // Loads from the network and skips the HTTP cache, so repeated content is fetched
                // again.
                cacheMode = WebSettings.LOAD_NO_CACHE
                allowFileAccess = true
                // Edits the default user agent once. If it contains " wv", that token is removed.
                // Otherwise "Version/" becomes "xxx/", so at most one of the two changes is made.
                userAgentString = userAgentString.let { ua ->
                    if (ua.contains(" wv")) {
                        ua.replace(" wv", "")
                    } else {
                        // 将 Version/ 标识替换为 xxx/
                        ua.replace("Version/", "xxx/")
                    }
                }
                // mixedContentMode exists only from API 21. This value lets HTTP resources load
                // inside HTTPS pages.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
                }
                domStorageEnabled = true
            }
            setLayerType(View.LAYER_TYPE_SOFTWARE, null)
            // Only the finish action is given, so the start and error actions keep their empty
            // defaults.
            webViewClient = PageClient(pageFinishedAction = {
                // 页面加载完成
                onLoadFinished()
            })
            setDownloadListener { url, userAgent, contentDisposition, mimetype, contentLength ->
                HtmlTextView.onDownloadStart(
                    context,
                    url,
                    userAgent,
                    contentDisposition,
                    mimetype,
                    contentLength
                )
            }
            webChromeClient = object : WebChromeClient() {

                override fun onProgressChanged(view: WebView, newProgress: Int) {

                }
            }
        }
        addView(webView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    // 设置需要显示的 Html 文本
    fun setText(html: String?) {
        webView?.apply {
            // A null string loads as an empty page. With a null base URL the page resolves against
            // about:blank, so relative links in the markup have nothing to resolve to.
            loadDataWithBaseURL(null, html ?: "", "text/html", "utf-8", null)
        }
    }

    open fun onLoadFinished() {}

    /**
     * An inner class, so its lambdas can reach the enclosing view. Each hook runs the
     * WebViewClient default first and then its lambda.
     */
    open inner class PageClient constructor(
        val pageStartAction: () -> Unit = {},
        val pageFinishedAction: () -> Unit = {},
        val receivedErrorAction: (error: WebResourceError?) -> Unit = {},
    ) : WebViewClient() {
        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            pageFinishedAction()
        }

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            pageStartAction()
        }

        override fun onReceivedError(
            view: WebView?, request: WebResourceRequest?, error: WebResourceError?
        ) {
            super.onReceivedError(view, request, error)
            receivedErrorAction(error)
        }

        override fun onReceivedSslError(
            view: WebView?, handler: SslErrorHandler, error: SslError?
        ) {
            // 默认实现会取消加载，不接受证书错误
            super.onReceivedSslError(view, handler, error)
        }

    }

}
