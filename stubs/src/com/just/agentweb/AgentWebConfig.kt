/*
 * Stand-in for AgentWeb's static helpers (com.just.agentweb), which Maven Central does not serve
 * here.
 */
package com.just.agentweb

import android.content.Context
import android.net.ConnectivityManager
import android.webkit.WebView

object AgentWebConfig {
    /** Removes the web views' cached files. */
    @JvmStatic
    fun clearDiskCache(context: Context) {
        WebView(context).apply {
            clearCache(true)
            destroy()
        }
    }
}

object AgentWebUtils {
    @JvmStatic
    fun checkNetwork(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        @Suppress("DEPRECATION")
        return manager.activeNetworkInfo?.isConnected == true
    }
}
