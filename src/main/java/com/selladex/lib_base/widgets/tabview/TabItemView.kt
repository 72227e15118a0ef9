/*
 * Tab view that inflates a layout, custom_tab_view by default, and fills its icon and text from a
 * MenuItem once, at construction. Each part is hidden when the model has nothing for it, so a tab
 * can show the icon only, the text only, or both. setSelected adds no behavior of its own.
 */
package com.selladex.lib_base.widgets.tabview

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.LayoutRes
import app.ui.menu.MenuItem
import com.selladex.lib_base.R


class TabItemView(
    context: Context,
    val tabModel: MenuItem,
    @LayoutRes id: Int = R.layout.custom_tab_view,
    attributeSet: AttributeSet? = null,
) : FrameLayout(context, attributeSet) {

    var iconView: ImageView? = null
    var textView: TextView? = null

    init {
        // The layout must supply tabIcon and tabText; if either is missing, its field stays null
        // and that part is skipped.
        View.inflate(context, id, this)
        iconView = findViewById(R.id.tabIcon)
        textView = findViewById(R.id.tabText)
        iconView?.apply {
            // Zero or less hides the icon.
            if (tabModel.iconRes > 0) {
                visibility = View.VISIBLE
                setImageResource(tabModel.iconRes)
            } else {
                visibility = View.GONE
            }
        }
        textView?.apply {
            if (tabModel.title.isNullOrEmpty()) {
                visibility = View.GONE
            } else {
                visibility = View.VISIBLE
                textView?.text = tabModel.title
            }
        }
    }

    override fun setSelected(isSelected: Boolean) {
        super.setSelected(isSelected)
    }
}
