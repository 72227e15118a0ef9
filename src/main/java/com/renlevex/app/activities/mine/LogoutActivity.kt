/*
 * Account-deletion screen for logged-in users: it lists the risks as HTML, enables the delete
 * button only while the agreement box is checked, asks for confirmation, then calls the server. On
 * success it clears the stored user, broadcasts the logout with the old user id and returns to the
 * main screen; on failure it shows the server message.
 */
package com.renlevex.app.activities.mine

import android.content.Context
import android.content.Intent
import android.widget.CheckBox
import android.widget.TextView
import app.manager.Navigator
import app.manager.UserStore
import app.media.EventKeys
import com.jeremyliao.liveeventbus.LiveEventBus
import com.kongzue.dialogx.dialogs.MessageDialog
import com.renlevex.app.R
import com.renlevex.app.activities.AppBaseActivity
import com.renlevex.app.activities.mine.widgets.HtmlTextView
import com.renlevex.app.net.HttpService
import app.common.ToastUtil

class LogoutActivity : AppBaseActivity() {

    companion object Starter {
        fun launch(mContext: Context) {
            val intent = Intent(mContext, LogoutActivity::class.java)
            mContext.startActivity(intent)
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_logout_account
    }

    override fun getStatusBarColor(): Int {
        return R.color.white
    }

    /**
     * Static HTML listing the deletion risks, rendered by the HtmlTextView in initView.
     */
    private val deletionRisksHtml: String =
        "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><style type=\"text/css\">h4.title{display:block;text-align:start;font-weight:500}</style></head><body><h4 class = \"title\">    注销账号有以下风险：  \t</h4>  \t<font size = \"2\", color = \"black\" >    1、无法再登录使用当前帐号；<br><br>    2、注销后该账号将无法恢复；<br><br>     3、注销后，本帐号中的内容或信息将清除，包括但不限于个人资料等数据；<br><br>      4、注销账号后不代表本账号注销前的账号行为和相关责任得到豁免或减轻。 \t </font></body></html>"

    private fun showDeleteConfirm() {
        val alert = MessageDialog.show(
            "确定注销此账号?",
            "注销账号不可恢复，注销后将无法找回此账号相关的内容和信息，已完成的支付无法继续享受服务"
        )
        // The OK slot is labeled as cancel and does nothing, while the cancel slot starts
        // deletion, so deletion runs only from the cancel-slot button.
        alert.setOkButton("取消") { dialog, v -> false }
        alert.setCancelButton("确定注销") { dialog, v ->
            performDeleteAccount()
            false
        }
    }

    /**
     * 调用注销接口，成功后清除本地用户信息并返回主页面，失败时提示错误信息。
     */
    private fun performDeleteAccount() {
        showLoading()
        HttpService.destroyAccount { success, msg ->
            dismissLoading()
            if (success) {
                // The id is captured before clearUser so the logout event can still carry it.
                val uid = UserStore.getUserId()
                UserStore.clearUser()
                ToastUtil.showToast(this, "注销成功")
                if (uid != null) {
                    LiveEventBus.get<Int>(EventKeys.USER_LOGOUT).post(uid)
                }
                Navigator.openMain(this)
            } else {
                showToast(msg)
            }
        }
    }

    override fun initView() {
        // With no logged-in user there is no account to delete, so the screen closes at once.
        if (!UserStore.isLoggedIn()) {
            finish()
            return
        }
        findViewById<HtmlTextView>(R.id.tv_content).setText(deletionRisksHtml)
        findViewById<CheckBox>(R.id.cbPrivacy)?.setOnCheckedChangeListener { _, isChecked ->
            findViewById<TextView>(R.id.tv_delete_account)?.isEnabled = isChecked
        }
        // Forces an unchecked, disabled start so deletion needs an explicit tick of the checkbox
        // first.
        findViewById<CheckBox>(R.id.cbPrivacy)?.isChecked = false
        findViewById<TextView>(R.id.tv_delete_account)?.isEnabled = false
        findViewById<TextView>(R.id.tv_delete_account)?.setOnClickListener {
            showDeleteConfirm()
        }
    }
}
