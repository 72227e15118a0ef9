/*
 * Renders a sent chat message: bind loads the avatar, sets a header click that reports the row
 * position, and fills the text only for "text" messages. Long presses on the text or the bubble
 * report the position read from itemView.tag.
 */
package com.calnotix.chatui.adapter.v2

import android.content.Context
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import app.chat.ui.listener.OnItemClickListener

import com.bumptech.glide.Glide
import com.calnotix.chatui.R
import com.calnotix.chatui.adapter.holder.BaseViewHolder
import com.calnotix.chatui.enity.MessageInfo

/**
 * 聊天界面Holder
 */
class ChatSendViewHolderV2(
    parent: ViewGroup,
    private val onItemClickListener: OnItemClickListener,
    handler: Handler,
) : BaseViewHolder<MessageInfo>(
    LayoutInflater.from(parent.context).inflate(R.layout.item_chat_send_v2, parent, false)
) {
    var headerImage: ImageView? = null
    var contentLayout: LinearLayout? = null
    var contentText: TextView? = null

    private val context: Context

    init {
        // Used by Glide to load the avatar in bind.
        context = parent.context
        bindViews(itemView)
        // Must follow bindViews so the listeners land on views that were found.
        bindListeners()

        val params = contentLayout?.layoutParams as RelativeLayout.LayoutParams
    }

    private fun bindViews(itemView: View) {
        headerImage = itemView.findViewById(R.id.chat_item_header)
        contentLayout = itemView.findViewById(R.id.chat_item_layout_content)
        contentText = itemView.findViewById(R.id.chat_item_content_text)
    }

    /**
     * 初始化界面,所有界面数据统一在这里处理
     */
    override fun bind(data: MessageInfo?) {
        // Nothing is bound when there is no data or the layout lacks the content view.
        data ?: return
        contentLayout ?: return

        // The !! throws if the layout has no header view.
        Glide.with(context).load(data.headerResId).into(headerImage!!)
        // Replaced on every bind; the position comes from itemView.tag, which must be an Int when
        // clicked.
        headerImage?.setOnClickListener {
            onItemClickListener.onHeaderClick(itemView.tag as Int)
        }

        // Other file types leave the text from the previous bind.
        when (data.fileType) {
            "text" -> {
                contentText?.text = data.content
            }
        }
    }

    private fun bindListeners() {
        // Returning true consumes the long press.
        contentText?.setOnLongClickListener { view ->
            onItemClickListener.onTextLongClick(view, itemView.tag as Int)
            true
        }
        contentLayout?.setOnLongClickListener { view ->
            onItemClickListener.onContentLongClick(view, itemView.tag as Int)
            true
        }
    }
}
