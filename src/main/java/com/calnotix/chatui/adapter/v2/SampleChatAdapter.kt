package com.calnotix.chatui.adapter.v2

import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.chat.ui.listener.OnItemClickListener
import com.calnotix.chatui.adapter.holder.BaseViewHolder
import com.calnotix.chatui.enity.MessageInfo

/**
 * Shows the given list itself, not a copy: whoever changes the list notifies the adapter.
 * A message's type picks its row: 1 a reply (left), 2 the user's message (right), anything else
 * (3 marks a new group) a divider.
 */
class SampleChatAdapter(
    private val messages: ArrayList<MessageInfo>,
) : RecyclerView.Adapter<BaseViewHolder<MessageInfo>>() {

    /**
     * Shared with every row for delayed work; the screen clears it when a scroll starts or ends.
     */
    val handler: Handler = Handler(Looper.getMainLooper())

    private var itemListener: OnItemClickListener = object : OnItemClickListener {}

    /**
     * Rows keep the listener they were created with, so set it before the list is first laid out.
     */
    fun setItemListener(listener: OnItemClickListener) {
        itemListener = listener
    }

    /**
     * Adds to the list without notifying; the caller notifies once after adding all rows.
     */
    fun addItem(item: MessageInfo) {
        messages.add(item)
    }

    override fun getItemViewType(position: Int): Int {
        return messages[position].type
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<MessageInfo> {
        return when (viewType) {
            TYPE_ACCEPT -> ChatAcceptViewHolderV2(parent, itemListener, handler)
            TYPE_SEND -> ChatSendViewHolderV2(parent, itemListener, handler)
            else -> DivViewHolderV2(parent)
        }
    }

    override fun onBindViewHolder(holder: BaseViewHolder<MessageInfo>, position: Int) {
        // The rows read their position back from the tag when clicked.
        holder.itemView.tag = position
        holder.bind(messages[position])
    }

    override fun getItemCount(): Int {
        return messages.size
    }

    private companion object {
        const val TYPE_ACCEPT = 1
        const val TYPE_SEND = 2
    }
}
