/*
 * Keeps an in-memory list of app config items, keyed by keyId, backed by a JSON copy in
 * Preferences and replaced by a server fetch. init must run first: it creates the Preferences
 * store and loads the cached list, and refreshConfigs later swaps in remote data and rewrites the
 * cache. findConfig reloads from the cache when the list is empty, and the warn-word and country
 * helpers parse a config item's remark field as a JSON array.
 */
package app.manager

import android.annotation.SuppressLint
import android.app.Application
import com.google.gson.reflect.TypeToken
import com.renlevex.app.manager.AppItemConfig
import com.renlevex.app.manager.CountryModel
import com.renlevex.app.net.HttpService
import app.common.GsonUtil
import app.common.Preferences
import app.logging.DebugLog
import app.util.thread.runSafely

@SuppressLint("StaticFieldLeak")
object ConfigManager {
    private val TAG = "MyDebug_ConfigManager"
    private val appConfigs = ArrayList<AppItemConfig>()
    private var cache: Preferences? = null
    private val appConfigKey: String = "key_app_config"
    val warnWordsKey: String = "key_warn_words"
    val countryListKey: String = "key_country_list"
    fun init(app: Application) {
        val context = app.applicationContext
        cache = Preferences(context)
        loadAppConfigs()
    }

    /**
     * Keeps the current list when the cache is missing, blank or holds an empty array; parsing
     * runs inside runSafely.
     */
    private fun loadAppConfigs() {
        val listJson = cache?.getString(appConfigKey)
        if (listJson.isNullOrEmpty()) {
            return
        }

        runSafely {
            val temList: ArrayList<AppItemConfig> =
                GsonUtil.gson.fromJson(listJson, (object : TypeToken<ArrayList<AppItemConfig>>() {}).type)
            if (temList.isNotEmpty()) {
                appConfigs.clear()
                appConfigs.addAll(temList)
            }
        }
    }

    fun refreshConfigs() {
        HttpService.fetchItemConfigs { remoteConfigs ->
            DebugLog.debug(TAG, "刷新getAppConfigs;长度：" + remoteConfigs?.size)
            // A null or empty response leaves the current list and cache as they were.
            if (remoteConfigs == null || remoteConfigs.isEmpty()) {
                return@fetchItemConfigs
            }
            appConfigs.clear()
            appConfigs.addAll(remoteConfigs)
            cache?.put(appConfigKey, GsonUtil.gson.toJson(appConfigs))
        }

        if (UserStore.isLoggedIn()) {
            HttpService.fetchVipSale {
            }
        }
    }

    /**
     * Before init the cache is null, so the reload finds nothing and this returns null.
     */
    fun findConfig(key: String): AppItemConfig? {
        if (appConfigs.isEmpty()) {
            loadAppConfigs()
        }
        return appConfigs.find { it.keyId == key }
    }

    fun loadWarnWords(): ArrayList<String> {
        val words = ArrayList<String>()
        val remark = findConfig(warnWordsKey)?.remark
        if (!remark.isNullOrEmpty()) {
            runSafely {
                val temList: ArrayList<String> =
                    GsonUtil.gson.fromJson(remark, (object : TypeToken<ArrayList<String>>() {}).type)
                words.addAll(temList)
            }
        }
        return words
    }

    fun loadCountryModels(): ArrayList<CountryModel> {
        val temList = ArrayList<CountryModel>()
        val remark = findConfig(countryListKey)?.remark
        if (!remark.isNullOrEmpty()) {
            runSafely {
                val temData: ArrayList<CountryModel> =
                    GsonUtil.gson.fromJson(remark, (object : TypeToken<ArrayList<CountryModel>>() {}).type)
                temList.addAll(temData)
            }
        }
        // Guarantees a code 86 entry; if parsing found none it is inserted first, e.g. an empty
        // remark yields just that one entry, while an existing 86 keeps its position.
        val first = temList.firstOrNull { it.code == "86" }
        if (first == null) {
            temList.add(0, CountryModel(code = "86", name = "中国"))
        }
        return temList
    }
}
