/*
 * Inflates the divider row layout as a message holder; it adds no binding of its own.
 */
package com.calnotix.chatui.adapter.v2

import android.view.LayoutInflater
import android.view.ViewGroup

import com.calnotix.chatui.R
import com.calnotix.chatui.adapter.holder.BaseViewHolder
import com.calnotix.chatui.enity.MessageInfo

class DivViewHolderV2(
    parent: ViewGroup
) : BaseViewHolder<MessageInfo>(
    LayoutInflater.from(parent.context).inflate(R.layout.item_chat_div_v2, parent, false)
)
