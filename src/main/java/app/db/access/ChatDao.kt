/*
 * Declares the Room queries for three tables: rooms keyed by feature type and user, messages
 * grouped by roomId, and role content filtered by pId, childId and user. Inserts replace a row
 * whose primary key already exists, so saving an existing object updates it.
 */
package app.db.access

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import app.db.entity.RoomEntity
import com.calnotix.chatui.enity.MessageInfo
import com.renlevex.app.db.model.RoleContentInfo

@Dao
interface ChatDao {
    // 1. Room 操作 (Room Operations)
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertRoom(session: RoomEntity)
    // 查询分类，获取分类的记录
    @Query("SELECT * FROM xhy_room WHERE type =:type AND userId=:userId")
    fun findRoom(type: Int, userId: String): RoomEntity?

    // 删除当前用户的所有聊天记录
    @Query("DELETE FROM xhy_room WHERE userId=:userId")
    fun deleteRoomByUserId(userId: String)

    /*******************************************/
    //2. Message 消息 操作 (Message Operations)
    // 新增消息
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertMessage(message: MessageInfo)

    //获取指定的会话下的所有聊天记录
    @Query("SELECT * FROM xhy_message WHERE roomId =:id ORDER BY time ASC ")
    fun queryMessages(id: String): List<MessageInfo>

    /**
     * Room deletes by the entity's primary key, so the passed message needs only a matching key.
     */
    @Delete
    fun deleteMessage(message: MessageInfo)

    /*******************************************/
    //5. ROLE 内容创作 操作 (Content Operations)
    // 新增内容记录
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertRoleContent(roleContent: RoleContentInfo)

    /**
     * Returns newest first, the reverse of the message order in queryMessages.
     */
    @Query("SELECT * FROM xhy_role_content WHERE pId =:pId AND childId=:cId  AND userId=:userId ORDER BY time DESC ")
    fun queryRoleContents(pId: String, cId: String, userId: String): List<RoleContentInfo>

    @Delete
    fun deleteRoleContent(message: RoleContentInfo)

}
