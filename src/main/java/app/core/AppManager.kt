/*
 * Holds process-wide app state in a singleton. attachApplication stores the Application context
 * and runs SDK setup, and every context-dependent getter needs that call first because mContext is
 * lateinit. Setup initializes the database and config and registers the Glide image engine, then
 * starts analytics only once privacy is accepted. initSdkIfAgreed can be called again after
 * consent is given. Parent items and templates are cached in shared lists, and templates are
 * fetched from the network only while that cache is empty.
 */
package app.core

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import app.db.access.DatabaseProvider
import app.manager.ConfigManager
import app.media.ChannelChecker
import app.media.PrivacyPolicy
import app.media.UmengInitializer
import app.common.GlideImageEngine
import app.common.DeviceUtils
import app.common.ImageEngineRegistry
import com.renlevex.app.activities.main.model.ItemParentModel
import com.renlevex.app.db.model.TemplateModel
import com.renlevex.app.net.HttpService
import app.logging.DebugLog

@SuppressLint("StaticFieldLeak")
object AppManager {
    val parentItems:ArrayList<ItemParentModel> = ArrayList()
    val templates:ArrayList<TemplateModel> = ArrayList()
    lateinit var mContext:Context

    // 隐私政策是否已同意
    val isPrivacyAgreed: Boolean
        get() = PrivacyPolicy.isPrivacyAccepted(mContext)

    val context get() = mContext

    /**
     * Yields an empty string until privacy is accepted, so the device channel is only read after
     * consent.
     */
    val channel get() =  if (isPrivacyAgreed) DeviceUtils.getChannel(mContext) else ""

    val wxAppId get() =  if (ChannelChecker.isOppoChannel()) "YOUR_OPPO_WX_APP_ID" else "YOUR_WX_APP_ID"

    /**
     * Replaces the cache wholesale; a null argument simply leaves it empty.
     */
    fun setParentItems(items: List<ItemParentModel>?) {
        parentItems.clear()
        items?.let {
            parentItems.addAll(it)
        }
    }

    fun attachApplication(context: Application) {
        this.mContext = context
        initSdks(context)
    }

    fun initSdks(application: Application) {
        DatabaseProvider.init(application)
        ConfigManager.init(application)
        // 注册默认图片加载器
        ImageEngineRegistry.loader = GlideImageEngine()
        DebugLog.debug("MyDebug","包路径------>"+application.applicationContext.packageName)
        DebugLog.debug("MyDebug","isOppo------>"+ChannelChecker.isOppoChannel())
        // 只有在用户同意隐私政策后才初始化SDK
        initSdkIfAgreed()
    }

    fun initSdkIfAgreed() {
        if (isPrivacyAgreed) {
            DebugLog.debug("MyDebug","initSdkWithAgree------>隐私同意，初始化SDK")
            UmengInitializer.initSdk(mContext)
        }
    }

    /**
     * Linear scan that returns the first item whose id equals pid, or null when none matches.
     */
    fun findParentItem(pid: String): ItemParentModel? {

        parentItems.forEach {
            if (it.id == pid) {
                return it
            }
        }
        return null

    }

    /**
     * A null fetch result leaves the cache untouched, and the callback still runs with the
     * current, possibly empty, list. An empty result also triggers a refetch on the next call. The
     * callback receives the shared list itself rather than a copy.
     */
    fun loadTemplates(call:(list: List<TemplateModel>) -> Unit) {
        if (templates.isEmpty()) {
            HttpService.fetchTemplates { list,_ ->
                list?.let {
                    templates.clear()
                    templates.addAll(it)
                }

                call(templates)
            }
        } else {
            call(templates)
        }
    }
}
