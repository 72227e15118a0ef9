package com.calnotix.chatui.ui.fragment

/**
 * The function page of the chat's input pager (attachments and the like). The chat offers none,
 * so the page is empty, like the emotion page.
 */
class ChatFunctionFragment : ChatEmotionFragment()
