/*
 * Room row for a chat session, tagged with a FeatureType code and the owning user.
 */
package app.db.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import app.data.FeatureType

/**
 * 会 话
 */
@Entity(tableName = "xhy_room")
class RoomEntity {
    /**
     * Left at 0 so Room assigns the id on insert.
     */
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "roomId")
    var id:Long = 0
    //类型，根据数据源类型区分
    var type:Int = FeatureType.OTHER.code
    //会话标题
    var title:String = ""
    //用户Id
    var userId:String=""
}
