/*
 * Wraps the shared chat repository for the main screen. It stores the current user id as a string,
 * maps a ChatTheme to a stored chat for the session's user, and only starts the chat SDK login
 * when the session is already logged in.
 */
package com.renlevex.app.activities.main

import com.selladex.lib_base.base.BaseViewModel
import com.renlevex.app.activities.chat.IMActivity.Companion.ChatArgs
import lib.app.core.bean.chat.theme.ChatTheme
import lib.app.core.data.entity.ChatEntity
import lib.app.core.data.repo.ChatRepository
import lib.app.core.data.repo.ChatStore
import lib.app.core.im.ChatSdk
import lib.app.core.manager.UserCenter

class MainViewModel : BaseViewModel() {
    private val repository: ChatRepository = ChatStore.get()

    fun saveUserId(uId: Int) {
        repository.setCurrentUser(uId.toString())
    }

    // Finds the chat for this theme and the current user, creating it on first use.
    fun getOrCreateChat(theme: ChatTheme): ChatArgs? {
        var chatEntity = repository.getChat(theme.targetId, UserCenter.session.userId())
        if (chatEntity == null) {
            chatEntity = ChatEntity()
            chatEntity.targetId = theme.targetId
            chatEntity.userId = UserCenter.session.userId()
            chatEntity.title = theme.title
            repository.save(chatEntity)
            // Reads the chat back after saving so the returned ChatArgs uses the id the repository
            // stored; if this lookup still finds nothing, null is returned.
            chatEntity = repository.getChat(theme.targetId, UserCenter.session.userId())
        }

        return if (chatEntity == null) null else ChatArgs(chatEntity.id.toString(), theme.title, theme.targetId)
    }

    fun checkLogin(call: (Boolean) -> Unit) {
        if (UserCenter.session.isLoggedIn) {
            // Only the SDK's success flag is passed on; its message is dropped.
            ChatSdk.login { success: Boolean, msg: String -> call(success) }
        } else {
            call(false)
        }
    }
}
