/*
 * Stores each user's text history as one JSON list in a Preferences file, under a key built from
 * the current user id. Every change loads the whole list, edits it and writes it back, matching
 * entries by localId rather than server id. The first load for a user key prepends a fixed sample
 * entry and records a flag so it is added only once.
 */
package app.manager

import app.core.AppManager
import com.google.gson.reflect.TypeToken
import com.renlevex.app.db.model.HistoryModel
import app.common.GsonUtil
import app.common.Preferences

/**
 * 历史记录管理
 */
object HistoryRepository {
    private val store: Preferences = Preferences.create(AppManager.context, "tb_user_history_text")

    val noId: Long = -1

    //使用本地Id进行比较过滤，而非服务端Id
    private fun isSameLocalId(model: HistoryModel, other: HistoryModel) = other.localId == model.localId

    private fun persist(list: List<HistoryModel>) {
        store.put(getStorageKey(), GsonUtil.gson.toJson(list))
    }

    fun save(model: HistoryModel) {
        val list = loadHistory()
        // An existing localId is updated in place, so one entry per localId is kept.
        val item = list.find { it.localId == model.localId }
        if (item == null) {
            list.add(model)
        } else {
            item.title = model.title
            item.content = model.content
            item.createTime = model.createTime
        }
        // 排序
        if (list.size > 1) {
            list.sortWith(object : Comparator<HistoryModel> {
                override fun compare(h1: HistoryModel, h2: HistoryModel): Int {
                    // Negating createTime sorts descending: times 5 and 9 give -5 and -9, putting
                    // 9 first.
                    return compareValues(-h1.createTime, -h2.createTime)
                }
            })
        }
        persist(list)
    }

    fun addEntry(title: String, content: String) {
        save(HistoryModel(UserStore.getUserIdString(), title, content))
    }

    fun createSampleEntry(): HistoryModel {
        val entry = HistoryModel(
            UserStore.getUserIdString(), "青柠，只需30秒即可生成一篇小红书笔记",
            "如何使用？点击首页小红书笔记，进入选择人设界面，根据你想要做的赛道，选择一个适合你的人设，注意，选对人设很重要！选好人设后，输入笔记关键词，即可自动生成爆款风格的标题，点击你喜欢的标题，如果不满意也可以点击换一批，确定好标题后，自动生成笔记正文。此时，一篇小红书笔记就搞定啦！你可以改一改里面的措辞等内容，这样原创性会更高哦，修改完成后，复制到小红书即可发布，怎么样，是不是特别简单，还不赶紧去试试！"
        )
        // The sample gets localId "-1" so it can be matched and removed like any entry.
        entry.localId = noId.toString()
        return entry
    }

    private fun getStorageKey(): String {
        return "key_history_text_${UserStore.getUserId()}"
    }

    fun loadHistory(): ArrayList<HistoryModel> {
        var list = ArrayList<HistoryModel>()
        val json = store.getString(getStorageKey())
        try {
            if (!json.isNullOrEmpty()) {
                list = GsonUtil.gson
                    .fromJson(json, (object : TypeToken<ArrayList<HistoryModel>>() {}).type)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // The _def flag is set before persisting, so a removed sample stays removed on later
        // loads.
        if (!store.getBoolean("${getStorageKey()}_def", false)) {
            store.put("${getStorageKey()}_def", true)
            list.add(0, createSampleEntry())
            persist(list)
        }
        return list
    }

    fun remove(model: HistoryModel): Boolean {
        val list = loadHistory()
        val removed = list.removeIf { isSameLocalId(model, it) }
        persist(list)
        return removed
    }
}
