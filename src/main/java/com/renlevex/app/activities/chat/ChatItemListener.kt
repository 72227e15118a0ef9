package com.renlevex.app.activities.chat

import app.chat.ui.listener.OnItemClickListener

/**
 * The chat screen's name for the row listener that the chat adapter hands to its rows.
 */
typealias ChatItemListener = OnItemClickListener
