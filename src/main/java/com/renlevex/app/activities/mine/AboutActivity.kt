/*
 * About screen that routes each settings row to a legal page, a web page, customer service or a
 * dialog, and shows the installed app version. Row clicks go through one onClick switch on view
 * id, while the filing link has its own listener. The version row is the only row that needs a
 * logged-in user; otherwise it sends the user to login.
 */
package com.renlevex.app.activities.mine

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.blankj.utilcode.util.AppUtils
import app.cache.AppConfig
import app.manager.Navigator
import app.manager.UserStore
import app.media.DialogUtils
import com.renlevex.app.R
import com.renlevex.app.activities.AppBaseActivity
import com.renlevex.app.activities.web.WebModel

class AboutActivity : AppBaseActivity(), View.OnClickListener {

    companion object Starter {
        fun launch(mContext: Context) {
            val intent = Intent(mContext, AboutActivity::class.java)
            mContext.startActivity(intent)
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_about
    }

    override fun getStatusBarColor(): Int {
        return R.color.white
    }

    /**
     * Inflates the dialog layout with no parent and hands the view to a generic view dialog; the
     * rl_qywx row uses it.
     */
    private fun showInfoDialog() {
        val view: View =
            View.inflate(this, R.layout.dialog_exam_info, null)
        DialogUtils.showViewDialog(this, view)
    }

    /**
     * Each row registers this activity as its listener, so adding a row needs both an id here and
     * a branch in onClick.
     */
    override fun initView() {
        findViewById<RelativeLayout>(R.id.rl_user_xy).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.rl_ys_xy).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.rl_xxsy).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.rl_sdk).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.rl_version).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.rl_ai_info).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.rl_kf).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.rl_qywx).setOnClickListener(this)
        val tvVersion = findViewById<TextView>(R.id.tv_version)
        // Shows the version name read from the installed app at runtime rather than a value from
        // the layout.
        tvVersion.text = AppUtils.getAppVersionName()
        findViewById<TextView>(R.id.tv_ai).setOnClickListener {
            Navigator.openWeb(
                this,
                WebModel(AppConfig.beianUrl, "App备案")
            )
        }
    }

    override fun onClick(view: View?) {
        when (view?.getId()) {
            R.id.rl_user_xy -> Navigator.openUserAgreement(this)
            // Both rows open the same privacy policy page.
            R.id.rl_ys_xy, R.id.rl_xxsy -> Navigator.openPrivacyPolicy(this)
            R.id.rl_sdk -> Navigator.openWeb(
                this, WebModel(
                    AppConfig.sdkUrl, "三方SDK列表"
                )
            )

            // The collect-info page opens only for logged-in users; otherwise login opens and the
            // action is not run afterwards.
            R.id.rl_version ->
                requireLogin { Navigator.openCollectUserInfo(this) }

            // Builds fixed filing text; trimIndent strips the shared leading indentation so the
            // dialog shows left-aligned lines.
            R.id.rl_ai_info -> {
                val info = """
                模型1：
                模型名称：文心一言
                备案号：Beijing-WenXinYiYan-20230821
                
                模型2：
                模型名称：云雀大模型
                备案号：Beijing-YunQue-20230821
                """.trimIndent()
                DialogUtils.showSingleButtonDialog(
                    this,
                    info,
                    "算法备案说明"
                )
            }

            R.id.rl_kf -> Navigator.openCustomerService(this)
            R.id.rl_qywx -> showInfoDialog()
        }
    }

    private fun requireLogin(action: () -> Unit) {
        if (UserStore.isLoggedIn()) action() else Navigator.openLogin(this)
    }
}
