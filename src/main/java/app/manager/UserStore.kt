/*
 * Holds the signed-in user's state, mostly as JSON strings in a Preferences table, plus a few
 * in-memory fields that reset with the process. getUser re-reads and parses the stored user on
 * every call, so isLoggedIn, isVip and the quota counters reflect the last saveUser. The consume
 * methods read, decrement and save the user back. Role keys embed the user id, so each user's item
 * data sits under its own key.
 */
package app.manager

import android.annotation.SuppressLint
import android.content.Context
import android.text.TextUtils
import app.core.AppManager
import com.google.gson.reflect.TypeToken
import com.renlevex.app.activities.main.model.ItemInfoModel
import com.renlevex.app.activities.main.model.ItemParentModel
import com.renlevex.app.db.model.UserModel
import com.renlevex.app.db.model.UserVipSaleModel
import app.common.GsonUtil
import app.common.Preferences
import app.util.thread.runSafely

@SuppressLint("StaticFieldLeak")
object UserStore {
    private const val USER_KEY = "key_user"
    private val appContext: Context = AppManager.context
    private val userTable: Preferences = Preferences(appContext)

    var token: String? = null

    // 笔记页上次选中的分类 id，重新进入时回到该分类
    private var selectedParentId: String? = null

    fun setSelectedParentId(id: String?) {
        selectedParentId = id
    }

    fun getSelectedParentId(): String? = selectedParentId

    var vipSale: UserVipSaleModel? = null

    /**
     * With no stored user, getUserId is null and the key becomes "key_role_null", so logged-out
     * reads and writes land on one shared key.
     */
    val roleKey: String get() = "key_role_${getUserId()}"

    val mineRoleKey: String get() = "key_mine_role_${getUserId()}"

    fun updateItemInfo(model: ItemInfoModel?) {
        if (model == null) {
            userTable.remove(roleKey)
        } else {
            userTable.put(
                roleKey,
                GsonUtil.gson.toJson(model)
            )
        }
    }

    fun ignoreParent(model: ItemParentModel) {
    }

    /**
     * Replaces the entry with the same id, or appends the child if none matches, then rewrites the
     * whole list under mineRoleKey; the updated entry always ends up last.
     */
    fun updateChildItem(child: ItemInfoModel) {
        val allChildItems = getItemList()
        val cache = allChildItems.find { it.id == child.id }
        (allChildItems as MutableCollection<ItemInfoModel?>).remove(cache)
        allChildItems.add(child)
        userTable.put(mineRoleKey, GsonUtil.gson.toJson(allChildItems))
    }


    fun getAiImgCount(): Int {
        // 获取ai生成图次数
        return getUser()?.aiImgNum ?: 0
    }


    fun getAiWarnCount(): Int {
        // 获取ai预警次数
        return getUser()?.aiWarnNum ?: 0
    }


    fun getAiChatCount(): Int {
        // 获取ai对话次数
        return getUser()?.aiChatNum ?: 0
    }

    fun getItemList(): ArrayList<ItemInfoModel> {
        val json = userTable.getString(mineRoleKey)
        var itemList: ArrayList<ItemInfoModel>? = null
        runSafely {
            val type = object : TypeToken<ArrayList<ItemInfoModel>>() {}.type
            itemList = GsonUtil.gson.fromJson(json, type)
        }
        // A missing stored string parses to null, which is turned into an empty list so callers
        // can add to it directly.
        return if (itemList == null) arrayListOf() else itemList!!
    }


    fun getUserToken(): String? {
        return getUser()?.token
    }


    fun clearUser() {
        userTable.remove(USER_KEY)
    }

    // 获取当前用户信息
    fun getUser(): UserModel? {
        val json = userTable.getString(USER_KEY)
        return GsonUtil.gson.fromJson<UserModel?>(json, UserModel::class.java)
    }

    fun saveUser(user: UserModel) {
        userTable.put(
            USER_KEY,
            GsonUtil.gson.toJson(user)
        )
    }

    // 消耗一次AI对话次数
    fun consumeChatCount() {
        getUser()?.let {
            // The decrement is applied to a freshly parsed copy, so it only takes effect once
            // saveUser writes the whole user back.
            it.aiChatNum -= 1
            saveUser(it)
        }
    }

    // 消耗一次AI预警次数
    fun consumeWarnCount() {
        getUser()?.let {
            it.aiWarnNum -= 1
            saveUser(it)
        }
    }

    // 获取用户ID
    fun getUserId(): Int? {
        return getUser()?.id?.toInt()
    }

    fun getUserIdString(): String {
        val id = getUserId()
        return id?.toString() ?: ""
    }

    // 获取当前选中的子项
    fun getCurrentItem(): ItemInfoModel? {
        if (!isLoggedIn()) return null
        val json = userTable.getString(roleKey)
        return if (json.isNullOrEmpty()) null else {
            GsonUtil.gson.fromJson(json, ItemInfoModel::class.java)
        }
    }

    // 判断是否可以使用 AI 图像
    fun canUseAiImg(): Boolean {
        // Image generation needs both VIP and a positive count, while chat and warning accept
        // either, e.g. a non-VIP with aiChatNum 3 can chat but cannot generate images.
        return isVip() && getAiImgCount() > 0
    }

    // 判断是否可以使用 AI 聊天
    fun canUseAi(): Boolean {
        return isVip() || getAiChatCount() > 0
    }

    // 判断是否可以使用 AI 预警
    fun canUseWarn(): Boolean {
        return isVip() || getAiWarnCount() > 0
    }

    // 判断是否为测试用户
    fun isTestUser(): Boolean {
        return getUser()?.phone == "12188888888"
    }

    // 判断是否已登录
    fun isLoggedIn(): Boolean {
        // Logged in means a stored user whose id converts to an Int; a null id makes the string
        // null, which TextUtils.isEmpty treats as empty.
        return !TextUtils.isEmpty(getUserId()?.toString())
    }

    // 判断是否是VIP
    fun isVip(): Boolean {
        // VIP means maxLevelId above 1, so levels 0 and 1, or no stored user, count as non-VIP.
        return (getUser()?.maxLevelId ?: 0) > 1
    }
}
