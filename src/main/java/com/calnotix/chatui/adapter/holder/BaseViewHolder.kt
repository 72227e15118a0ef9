package com.calnotix.chatui.adapter.holder

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * bind is open with an empty body, so a row that shows no data need not override it.
 */
abstract class BaseViewHolder<T>(itemView: View) : RecyclerView.ViewHolder(itemView) {

    open fun bind(data: T?) {}
}
