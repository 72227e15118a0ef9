/*
 * Renders a received chat message in a list row. bind loads the avatar and shows the message text,
 * or a loading image while the text is empty, then appends any suggested links parsed from the
 * message JSON as tappable spans. Tapping a link passes its title to onLinkClick. Long presses on
 * the text or the bubble pass the row position, read from itemView.tag, to the listener. Views are
 * looked up once in init, before listeners are attached.
 */
package com.calnotix.chatui.adapter.v2

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.AbsoluteSizeSpan
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.google.gson.reflect.TypeToken

import app.chat.ui.listener.OnItemClickListener

import app.common.GsonUtil
import app.common.loadResource
import app.util.thread.runSafely

import com.bumptech.glide.Glide
import com.calnotix.chatui.R
import com.calnotix.chatui.adapter.holder.BaseViewHolder
import com.calnotix.chatui.enity.LinkModel
import com.calnotix.chatui.enity.MessageInfo

/**
 * 聊天界面Holder
 */
class ChatAcceptViewHolderV2(
    parent: ViewGroup,
    private val onItemClickListener: OnItemClickListener,
    handler: Handler,
) : BaseViewHolder<MessageInfo>(
    LayoutInflater.from(parent.context).inflate(R.layout.item_chat_accept_v2, parent, false)
) {
    /**
     * Filled by bindViews; a field stays null if the inflated layout has no view with that id.
     */
    var headerImage: ImageView? = null
    var contentLayout: LinearLayout? = null
    var contentText: TextView? = null
    var loadingImage: ImageView? = null

    private val context: Context

    init {
        // Used by Glide and to read the DP_15 dimension in bind.
        context = parent.context
        bindViews(itemView)
        // Must run after bindViews, because it attaches listeners to the views found there; in the
        // other order the safe calls would attach nothing.
        bindListeners()
    }

    private fun bindViews(itemView: View) {
        contentLayout = itemView.findViewById(R.id.chat_item_layout_content)
        headerImage = itemView.findViewById(R.id.chat_item_header)
        contentText = itemView.findViewById(R.id.chat_item_content_text)
        loadingImage = itemView.findViewById(R.id.iv_loading)
    }

    // 解析消息附带的链接列表
    private fun parseLinks(json: String?): ArrayList<LinkModel> {
        val list = ArrayList<LinkModel>()
        // Null or empty JSON yields an empty list without parsing, so bind skips the link block.
        if (json == null || json.isEmpty()) return list

        // The loader fills the list in place, so this returns whatever the loader managed to add.
        runSafely(LinkLoader(json, list))
        return list
    }

    /**
     * Parses the JSON as a list of LinkModel and adds every parsed item to the caller's list
     * instead of returning a new one.
     */
    class LinkLoader(
        private val json: String,
        private val result: ArrayList<LinkModel>
    ): () -> Unit {
        override fun invoke() {
            val array = GsonUtil.gson.fromJson<ArrayList<LinkModel>>(json, LinkListToken().type)
            result.addAll(array)
        }

        /**
         * Subclassing TypeToken keeps the generic argument at runtime, so Gson builds LinkModel
         * elements rather than untyped maps.
         */
        class LinkListToken: TypeToken<ArrayList<LinkModel>>() { }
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

        // Only "text" changes the views; every other type leaves them as they were last set.
        when (data.fileType) {
            "text" -> {
                contentLayout?.visibility = View.VISIBLE
                if (data.content.isNullOrEmpty()) {
                    contentText?.visibility = View.GONE
                    loadingImage?.visibility = View.VISIBLE
                    loadingImage?.loadResource(R.mipmap.icon_loading)
                } else {
                    contentText?.text = data.content
                    contentText?.visibility = View.VISIBLE
                    loadingImage?.visibility = View.GONE
                }

                val links = parseLinks(data.mJson)
                val linkSpans = ArrayList<Pair<Int, String>>()
                if (links.isNotEmpty()) {
                    // Pixel size for DP_15, applied to each link line through AbsoluteSizeSpan.
                    val textSize = context.resources.getDimensionPixelSize(R.dimen.DP_15)

                    val builder = StringBuffer()
                    // Layout: content, a blank line, the prompt line, then one "title >" line per
                    // link.
                    builder.append(data.content).append("\n\n")
                    builder.append("您可以试着问我:").append("\n")
                    for (model in links) {
                        val s = "${model.title} >"
                        // Record where each title starts before appending it.
                        linkSpans.add(Pair(builder.length, model.title))
                        builder.append(s).append("\n")
                    }

                    val sb = SpannableStringBuilder(builder.toString())
                    for (link in linkSpans) {
                        // Covers the title plus " >". For content "Hi" the prefix is 13 chars, so
                        // title "Help" spans 13 to 19, and the next title starts at 20.
                        val end = link.first + link.second.length + 2
                        sb.setSpan(AbsoluteSizeSpan(textSize), link.first, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                        sb.setSpan(UnderlineSpan(), link.first, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                        // Each span captures its own link, so a tap reports that link's title.
                        sb.setSpan(object : ClickableSpan() {
                            override fun onClick(widget: View) {
                                onItemClickListener.onLinkClick(itemView, link.second)
                            }
                        }, link.first, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                        sb.setSpan(ForegroundColorSpan(Color.parseColor("#767676")), link.first, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }

                    contentText?.text = sb
                    // Without LinkMovementMethod, taps never reach the ClickableSpan.
                    contentText?.movementMethod = LinkMovementMethod.getInstance()
                }
            }
            "voice" -> {
            }
            "contact" -> {
            }
            "image" -> {
            }
            "file" -> {
            }
            "LINK" -> {
            }
            else -> {
            }
        }
    }

    private fun bindListeners() {
        // Returning true consumes the long press. itemView.tag must hold an Int, or the cast
        // throws.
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
