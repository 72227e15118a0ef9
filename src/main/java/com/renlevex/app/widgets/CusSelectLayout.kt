/*
 * Shows a titled row of single-choice text chips built from an ItemConfigModel and reports the
 * chosen value. init inflates the layout and calls bindData, which fills in the title, preselects
 * the first item and has populateItems build one TextView per item. Each tap runs a callback that
 * records the item and marks only the tapped view as selected. getValue pairs the model's input
 * key with the chosen value.
 */
package com.renlevex.app.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.children
import com.selladex.lib_base.widgets.AutoLinearLayout
import com.renlevex.app.R
import com.renlevex.app.activities.aitheme.model.AiTextCreateModel.ItemConfigModel
import com.renlevex.app.activities.aitheme.model.AiTextCreateModel.SelectItemModel

class CusSelectLayout(var mModel: ItemConfigModel, context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    /**
     * Stays null when the model has a null or empty item list, and getValue then reports an empty
     * string.
     */
    private var selectedItem: SelectItemModel? = null


    init {
        inflate(context, R.layout.cus_select_layout, this)
        this.bindData()
    }

    fun populateItems(list: ArrayList<SelectItemModel>, layout: LinearLayout, onClick: (TextView, SelectItemModel) -> Unit) {
        // Clears earlier chips so that repeated calls rebuild the row rather than append to it.
        layout.removeAllViews()
        var hasSelected = false
        val inflater = LayoutInflater.from(context)
        for (item in list) {
            val tv: TextView = inflater.inflate(R.layout.bg_gray_item_tv, layout, false) as TextView
            tv.tag = item
            tv.text = item.title
            val params = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                leftMargin = resources.getDimensionPixelSize(R.dimen.size_13)
                rightMargin = resources.getDimensionPixelSize(R.dimen.size_13)
                topMargin = resources.getDimensionPixelSize(R.dimen.size_8)

                gravity = Gravity.CENTER
            }
            layout.addView(tv, params)

            // Only the first chip is preselected, and the callback fires for it at once, so with
            // items [A, B] the selection is A before any tap.
            if (!hasSelected) {
                hasSelected = true
                tv.isSelected = true
                onClick(tv, item)
            }

            tv.setOnClickListener {
                onClick(tv, item)
            }


        }
    }

    fun bindData() {
        if (this.mModel.title.isNullOrEmpty()) {
            this.findViewById<TextView>(R.id.tv_content_title).visibility = View.GONE
        }else {
            this.findViewById<TextView>(R.id.tv_content_title).visibility = View.VISIBLE
            this.findViewById<TextView>(R.id.tv_content_title).text = this.mModel.title
        }

        // A null item list leaves the chip row empty and selectedItem null.
        val list = this.mModel.selectItems ?: return
        this.selectedItem = list.getOrNull(0)

        val layout = findViewById<AutoLinearLayout>(R.id.ll_layout)
        populateItems(list, layout) { view, item ->
            this.selectedItem = item
            layout.children.forEach { v ->
                v.isSelected = v == view
            }
        }
    }

    fun getValue(): Pair<String, String> {
        return Pair(
            this.mModel.input_key,
            this.selectedItem?.value ?: ""
        )
    }

}
