package com.renlevex.app.db.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.selladex.lib_base.utils.IKeepAll
import java.io.Serializable

/**
 * 功能描述：角色卡详情
 */
@Entity(tableName = "xhy_role_content")
class RoleContentInfo : IKeepAll, Serializable {
    /**
     * The id defaults to the creation time in milliseconds.
     */
    @PrimaryKey
    @ColumnInfo(name = "id")
    var id: Long = System.currentTimeMillis()
    var pId = ""//父id，只有角色信息配置了
    var childId = ""//子数据id
    var userId = ""//用户id
    var title = ""//条目
    var content = ""//内容
    var conditions = ""//条件
    var model_json = ""//实体json
    /**
     * Same clock as id, but stored as a decimal string.
     */
    var time = System.currentTimeMillis().toString()

}
