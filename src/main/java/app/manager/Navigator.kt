/*
 * Routes the app to its screens and to the WeChat customer-service chat. Most methods pass a
 * context and an optional parameter to the target activity's own start or launch helper, so
 * callers never build intents themselves. The two agreement pages reuse openWeb with a URL from
 * AppConfig and a title, and the free-limit dialog ends in openVip.
 */
package app.manager

import android.app.Dialog
import android.content.Context
import app.core.AppManager
import app.cache.AppConfig
import app.media.DialogUtils
import com.tencent.mm.opensdk.constants.Build
import com.tencent.mm.opensdk.modelbiz.WXOpenCustomerServiceChat
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.renlevex.app.activities.aicreate.AiCreateActivity
import com.renlevex.app.activities.aitheme.AiTextCreateActivity
import com.renlevex.app.activities.aitheme.AiThemeActivityForRole
import com.renlevex.app.activities.aitheme.template.EditTemplateActivity
import com.renlevex.app.activities.aitools.AiToolsActivity
import com.renlevex.app.activities.aitools.AiToolsActivity2ForImg
import com.renlevex.app.activities.chat.IMActivity
import com.renlevex.app.activities.login.LoginActivity
import com.renlevex.app.activities.main.MainActivity
import com.renlevex.app.activities.mine.AboutActivity
import com.renlevex.app.activities.mine.CollectUserInfoActivity
import com.renlevex.app.activities.mine.FeedbackActivity
import com.renlevex.app.activities.mine.LogoutActivity
import com.renlevex.app.activities.mine.UserBindCodeActivity
import com.renlevex.app.activities.mine.VipActivity
import com.renlevex.app.activities.web.WebActivity
import com.renlevex.app.activities.web.WebModel
import com.renlevex.app.db.model.RoleContentInfo
import app.common.ToastUtil

/****
 * 控制页面跳转
 */
object Navigator {

    fun openCustomerService(mContext: Context) {
        // The WeChat API object is built with the app id held by AppManager; wxAppSupportAPI
        // reports the installed client's supported API level, and any lower level falls through to
        // the toast asking the user to install or upgrade WeChat.
        val api = WXAPIFactory.createWXAPI(mContext, AppManager.wxAppId)
        // 微信客服会话所需的最低微信版本
        if (api.wxAppSupportAPI >= Build.SUPPORT_OPEN_CUSTOMER_SERVICE_CHAT) {
            val req = WXOpenCustomerServiceChat.Req()
            req.corpId = "YOUR_CORP_ID"
            req.url = "https://work.weixin.qq.com/kfid/YOUR_KF_ID"
            api.sendReq(req)
        } else {
            ToastUtil.showShort(mContext, "请安装微信或升级到微信最新版本")
        }
    }

    fun showFreeLimitReached(mContext: Context) {
        ToastUtil.showShort(mContext, "今日免费次数已用完")
        // Only onOk is overridden here: it dismisses the dialog before opening the VIP page.
        DialogUtils.showVipDialog(mContext, call = object : DialogUtils.DialogCallback {
            override fun onOk(dialog: Dialog?, text: String?, value: Any?) {
                dialog?.dismiss()
                openVip(mContext)
            }
        })
    }

    /**
     * Unlike showFreeLimitReached, this only shows a toast and offers no route to the VIP page.
     */
    fun showFreeUsageExhausted(mContext: Context) {
        ToastUtil.showShort(mContext, "免费用户次数已使用完，升级VIP可随心用")
    }

    fun openAbout(mContext: Context) = AboutActivity.launch(mContext)
    fun openAiCreate(mContext: Context, param: RoleContentInfo) = AiCreateActivity.start(mContext, param)
    /**
     * Wraps the bare model key in AiTextParam so callers only pass a string.
     */
    fun openAiTextCreate(mContext: Context, modelKey: String) = AiTextCreateActivity.start(mContext, AiTextCreateActivity.AiTextParam(modelKey))
    fun openAiThemeRole(mContext: Context, param: AiThemeActivityForRole.ThemeParam) = AiThemeActivityForRole.launch(mContext, param)
    /**
     * Both AI tool screens start with the fixed StartModel value "1".
     */
    fun openAiTools(mContext: Context) = AiToolsActivity.start(mContext, AiToolsActivity.StartModel("1"))
    fun openAiToolsImg(mContext: Context) = AiToolsActivity2ForImg.start(mContext, AiToolsActivity2ForImg.StartModel("1"))
    fun openIM(mContext: Context, param: IMActivity.Launcher.LaunchParams) = IMActivity.Launcher.start(mContext, param)
    fun openCollectUserInfo(mContext: Context) = CollectUserInfoActivity.launch(mContext)
    fun openLogout(mContext: Context) = LogoutActivity.launch(mContext)
    fun openEditTemplate(mContext: Context, param: EditTemplateActivity.StartParam) = EditTemplateActivity.start(mContext, param)
    fun openFeedback(mContext: Context) = FeedbackActivity.launch(mContext)
    fun openLogin(mContext: Context) = LoginActivity.start(mContext)
    fun openMain(mContext: Context) = MainActivity.start(mContext)
    fun openUserBindCode(mContext: Context) = UserBindCodeActivity.start(mContext)
    fun openVip(mContext: Context) = VipActivity.start(mContext)
    /**
     * Every web page route goes through here, so a change to WebActivity.start affects the
     * agreement pages too.
     */
    fun openWeb(mContext: Context, data: WebModel) = WebActivity.start(mContext, data)
    /**
     * The privacy and user agreement pages are web pages whose URLs come from AppConfig, shown
     * with fixed Chinese titles.
     */
    fun openPrivacyPolicy(mContext: Context) = openWeb(mContext, WebModel(AppConfig.privacyUrl, "隐私协议"))
    fun openUserAgreement(mContext: Context) = openWeb(mContext, WebModel(AppConfig.serviceUrl, "用户协议"))
}
