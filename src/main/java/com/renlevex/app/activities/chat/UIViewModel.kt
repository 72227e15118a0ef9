/*
 * Serves a chat screen by storing and deleting messages through the DAO, loading a room's history,
 * and calling HttpService to check text and send chats. Room loading and the two network calls are
 * launched in viewModelScope on the IO dispatcher. Only the room query result is switched back to
 * the main thread. The check and send callbacks run on whatever thread HttpService calls them on.
 */
package com.renlevex.app.activities.chat

import android.content.Context
import androidx.lifecycle.viewModelScope
import app.cache.AppConfig
import app.db.access.ChatDao
import app.db.access.DatabaseProvider
import app.common.ToastUtil
import app.util.thread.runOnMain
import com.calnotix.chatui.enity.MessageInfo
import com.selladex.lib_base.base.BaseViewModel
import com.renlevex.app.net.HttpService
import app.core.AppManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class UIViewModel : BaseViewModel() {

    private val repository: ChatDao = DatabaseProvider.dao

    /**
     * 检查消息内容
     */
    fun checkMsg(context: Context, content: String, call: (code:Int, msg:String,words:List<String>?) -> Unit) {
        // Empty content is rejected with code -1 and null words, with no network call;
        // whitespace-only content still goes to the server.
        if (content.isEmpty()) {
            call.invoke(-1,"内容不能为空", null)
            return
        }
        viewModelScope.launch(Dispatchers.IO) {
            HttpService.checkContext(content) {
                // Only the words of the first hit in the first conclusion are reported, and a gap
                // at any level gives an empty list.
                val words = it?.data?.conclusions?.getOrNull(0)?.hits?.getOrNull(0)?.words ?: emptyList()
                // A null response maps to code -1, the same code as empty input.
                val code = it?.code ?: -1
                val msg = it?.msg ?: ""
                call.invoke(code,msg,words)
            }
        }
    }


    /**
     * 持久化存储信息
     */
    fun saveMessage(msg: MessageInfo) {
        // Runs on the caller's thread, as does the delete below.
        repository.insertMessage(msg)
    }

    /**
     * 删除消息
     */
    fun deleteMessage(message: MessageInfo) {
       repository.deleteMessage(message)
    }

    /**
     * 加载指定房间所有消息
     */
    fun loadMessagesByRoomId(roomId: String, call: (List<MessageInfo>?) -> Unit) {
        viewModelScope.launch(Dispatchers.IO) {
            val list = repository.queryMessages(roomId)
            withContext(Dispatchers.Main) { call.invoke(list) }
        }
    }


    /**
     * @param messageInfo 单条消息
     * @param themeId 主题id
     * @param groupId 组id
     * @param sendName 发送者名称
     * @param call 回调方法
     */
    fun sendMsgInfo(
        messageInfo: MessageInfo,
        themeId: String,
        groupId: String,
        sendName: String,
        call: (success:Boolean, content:String, msg: String, isAuthError:Boolean, mInfo:MessageInfo) -> Unit
    ) {
        viewModelScope.launch(Dispatchers.IO) {
            HttpService.sendChat(
                messageInfo.roomTitle, themeId, messageInfo.content, groupId, sendName
            ) { resp ->
                val content = resp?.data
                val msg:String = resp?.msg ?:""
                // Success depends only on data being present, not on the response code.
                val success = content != null
                val isAuthError = resp?.code == AppConfig.errorCodeAuth
                val data = content?.content ?:""
                // Auth errors skip the toast so the caller can handle them through isAuthError.
                if (!success && !isAuthError){
                    runOnMain{
                        ToastUtil.showShort(AppManager.context, msg)
                    }
                }
                // The original messageInfo is passed back so the caller can match the reply to its
                // message; data is an empty string on failure.
                call.invoke(success, data, msg,isAuthError, messageInfo)
            }
        }
    }
}
