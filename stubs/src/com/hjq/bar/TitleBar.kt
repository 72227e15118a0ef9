/*
 * Stand-in for the TitleBar library (com.hjq.bar), which Maven Central does not serve here.
 * A plain title bar: a back button on the left and a title in the middle, with only the members
 * the app calls. The title can also come from android:title in the layout.
 */
package com.hjq.bar

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView

class TitleBar(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    private var listener: OnTitleBarListener? = null

    private val leftView = TextView(context).apply {
        // The library shows an arrow icon here by default; this stub shows the text 返回 instead.
        text = "返回"
        gravity = Gravity.CENTER
        setPadding(32, 0, 32, 0)
        setTextColor(Color.DKGRAY)
        setOnClickListener { listener?.onLeftClick(this@TitleBar) }
    }

    private val titleView = TextView(context).apply {
        textSize = 17f
        setTextColor(Color.BLACK)
    }

    init {
        addView(leftView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.START))
        addView(titleView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        val a = context.obtainStyledAttributes(attrs, intArrayOf(android.R.attr.title))
        titleView.text = a.getText(0)
        a.recycle()
    }

    fun setOnTitleBarListener(listener: OnTitleBarListener): TitleBar {
        this.listener = listener
        return this
    }

    fun setTitle(title: CharSequence?): TitleBar {
        titleView.text = title
        return this
    }

    /** A null icon hides the back button. */
    fun setLeftIcon(drawable: Drawable?): TitleBar {
        leftView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null)
        leftView.visibility = if (drawable == null) GONE else VISIBLE
        return this
    }
}
