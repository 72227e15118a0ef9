/*
 * Shows template rows, each with the template's content, and routes clicks to the two callbacks
 * passed in. SimpleBaseAdapter drives it through the listener object. onViewCreated registers
 * click targets once per holder, onBind sets the content and the edit button's visibility, and
 * onClick picks which callback runs.
 */
package com.renlevex.app.activities.aitheme.template

import android.content.Context
import android.view.View
import android.widget.TextView

import com.selladex.lib_base.widgets.recycler.BaseViewHolder
import com.selladex.lib_base.widgets.recycler.SimpleBaseAdapter
import com.renlevex.app.R
import com.renlevex.app.db.model.TemplateModel

class TemplateAdapter(
    context: Context,
    _data: ArrayList<TemplateModel>,
    private val itemClick : (item : TemplateModel) -> Unit,
    private val editClick : ((item : TemplateModel) -> Unit)?=null
) : SimpleBaseAdapter<TemplateModel>(
    context,
    R.layout.item_template_v,
    _data,
    listener = object : SimpleBaseAdapter.AdapterListener<TemplateModel> {
        override fun onViewCreated(holder: BaseViewHolder<TemplateModel>) {
            super.onViewCreated(holder)
            // Clicks are registered on the whole row, on tv_use and on btn_edit; onClick tells
            // btn_edit apart by its id.
            holder.setClickListener(holder.itemView)
            holder.setClickListener(holder.itemView.findViewById<TextView>(R.id.tv_use))
            holder.setClickListener(holder.itemView.findViewById<View>(R.id.btn_edit))
        }

        override fun onBind(holder: BaseViewHolder<TemplateModel>, item: TemplateModel, index: Int) {

            // 编辑模版按钮
            holder.findView<View>(R.id.btn_edit)?.apply {
                // With no editClick the edit button is hidden, so only itemClick can fire from
                // that row.
                visibility = if (editClick == null) View.GONE else View.VISIBLE
            }


            // 内容绑定
            holder.findView<TextView>(R.id.tv_content)?.apply {
                text = item.content
            }
        }

        override fun onClick(holder: BaseViewHolder<TemplateModel>, item: TemplateModel, v: View) {
            super.onClick(holder, item, v)

            // The row itself and tv_use both fall through to itemClick; editClick?.invoke does
            // nothing when no callback was given.
            if(v.id==R.id.btn_edit) {
                editClick?.invoke(item)
            } else {
                itemClick.invoke(item)
            }
        }
    }
) {

}
