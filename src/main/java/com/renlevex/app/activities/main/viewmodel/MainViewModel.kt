/*
 * Connects main-screen actions to the local chat DAO and to HTTP calls, handing results back
 * through callbacks or return values. Chat rooms are looked up by theme id and the current user's
 * id string, so opening a theme reuses that user's room or creates one first. VIP checks reach the
 * network only for logged-in users.
 */
package com.renlevex.app.activities.main.viewmodel

import app.db.access.ChatDao
import app.db.access.DatabaseProvider
import app.db.entity.RoomEntity
import app.manager.UserStore
import app.prompt.model.PromptItem
import com.selladex.lib_base.base.BaseViewModel
import com.renlevex.app.activities.chat.IMActivity
import com.renlevex.app.net.HttpService

class MainViewModel : BaseViewModel() {
    private val repository: ChatDao = DatabaseProvider.dao


    fun deleteUserChats(uId: Int) {
        // The DAO takes the user id as a string, so the number is converted first.
        repository.deleteRoomByUserId(uId.toString())
    }

    fun fetchStringList(call: (List<String>?) -> Unit) {
        HttpService.fetchTagList { call(it) }
    }

    fun getOrCreateChat(theme: PromptItem): IMActivity.Launcher.LaunchParams? {
        var room = repository.findRoom(theme.id, UserStore.getUserIdString())
        if (room == null) {
            val item = RoomEntity()
            item.type = theme.id
            item.title = theme.title
            item.userId = UserStore.getUserIdString()
            repository.insertRoom(item)
            // Reads the room back after inserting so the returned params carry the stored room's
            // id.
            room = repository.findRoom(theme.id, UserStore.getUserIdString())
        }
        // Null here means no room was found even after inserting, so the caller gets no launch
        // params.
        if (room == null) {
            return null
        }
        return IMActivity.Launcher.LaunchParams(
            room.id.toString(),
            theme.title,
            theme.id
        )
    }

    /**
     * 已登录时请求接口并回调结果，未登录时直接回调 false
     */
    fun checkLoginStatus(call: (Boolean) -> Unit) {
        if (UserStore.isLoggedIn()) {
            HttpService.checkVipStatus { success, msg ->
                call(success)
            }
        } else {
            call(false)
        }
    }
}
