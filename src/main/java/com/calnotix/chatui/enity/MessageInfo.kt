/*
 * Room entity for the "xhy_message" table, holding one chat message's type, content, room and
 * group IDs, sender avatar, attached file details, send state and voice length. New instances
 * start with a random key and the creation time.
 */
package com.calnotix.chatui.enity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.calnotix.chatui.R
import com.selladex.lib_base.utils.IKeepAll
import java.util.UUID

/*   消息model
*/
@Entity(tableName = "xhy_message")
class MessageInfo : IKeepAll {

    /**
     * 消息类型
     */
    var type = 0;

    /**
     * 消息内容
     */
    var content = ""

    /**
     * 聊天室的ID
     */
    var roomId: Long = 0;

    /**
     * 群id
     */
    var groupId = ""

    /**
     * 消息ID
     */
    @ColumnInfo(name = "msgId")
    @PrimaryKey
    var msgId: Long = UUID.randomUUID().mostSignificantBits;

    /**
     * 消息发送时间
     */
    var time: String = System.currentTimeMillis().toString()


    /**
     * 发送对象头像
     */
    var header: String? = null;

    /**
     * 发送对象头像
     */
    @Transient
    var headerResId: Int = R.drawable.ic_header;


    var filepath: String? = null;

    var fileType: String? = null;
    var mimeType: String? = null;
    var sendState: Int = 0;

    var voiceTime: Long = 0;


    /**
     * Free-form JSON text attached to the message.
     */
    var mJson: String? = null

    /**
     * Marked transient, like headerResId.
     */
    @Transient
    var roomTitle:String=""

}
