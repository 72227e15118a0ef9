/*
 * Stand-in for the TitleBar library's listener (com.hjq.bar), which Maven Central does not serve here.
 */
package com.hjq.bar

interface OnTitleBarListener {
    /**
     * The library's listener also reports title and right clicks; this stub has only the left one.
     */
    fun onLeftClick(titleBar: TitleBar) {}
}
