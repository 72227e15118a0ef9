/*
 * Keeps a per-user list of HistoryModel entries as one JSON string in the tb_user_template
 * preferences table, keyed by the current user id. saveHistory loads the list, merges in one model
 * by localId, reorders it and writes it back through storeHistory, so every save rewrites the
 * whole list.
 */
package app.manager

import app.core.AppManager
import com.google.gson.reflect.TypeToken
import com.renlevex.app.db.model.HistoryModel
import app.common.GsonUtil
import app.common.Preferences

object HistoryStore {
    private val userTemplateTable = Preferences.create(AppManager.context, "tb_user_template")

    val storageKey: String
        get() = "key_template_${UserStore.getUserId()}"

    fun saveHistory(model: HistoryModel) {
        val all = loadHistory() ?: arrayListOf()
        val cache = all.find { it.localId == model.localId }
        if (cache == null) {
            all.add(model)
        } else {
            cache.title = model.title
            cache.content = model.content
            cache.createTime = model.createTime
        }
        if (all.size > 1) {
            // Comparing negated createTime values puts the newest entry first, e.g. times 5 and 9
            // compare as -5 and -9, so 9 comes first.
            all.sortWith { o1, o2 -> (-o1.createTime).compareTo(-o2.createTime) }
        }
        storeHistory(all)
    }

    fun loadHistory(): ArrayList<HistoryModel>? {
        val json = userTemplateTable.getString(storageKey)
        try {
            if (!json.isNullOrEmpty()) {
                val type = object : TypeToken<ArrayList<HistoryModel>>() {}.type
                return GsonUtil.gson.fromJson(json, type)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    fun storeHistory(list: List<HistoryModel>) {
        userTemplateTable.put(storageKey, GsonUtil.gson.toJson(list))
    }
}
