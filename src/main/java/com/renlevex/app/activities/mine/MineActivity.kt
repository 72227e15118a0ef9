/*
 * Profile screen that shows the phone number, the app version and a membership panel, and sends
 * each tapped row to a LoginNavigator destination or a view model call. On each start it fetches
 * user info through the view model. For non-VIP users it then loads goods and fills the purchase
 * panel from the first item; VIP users see their expiry date instead. Payment results arrive
 * through an event bus observer registered in initView. A Handler holds the delayed refresh and is
 * cleared in onDestroy.
 */
package com.renlevex.app.activities.mine

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Handler
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.jeremyliao.liveeventbus.LiveEventBus
import com.selladex.lib_base.utils.VersionModel
import com.renlevex.app.R
import com.renlevex.app.activities.AppBaseActivity
import com.renlevex.app.db.model.GoodModel
import com.renlevex.app.db.model.UserModel
import com.renlevex.app.manager.AppItemConfig
import lib.app.core.bean.web.WebArgs
import lib.app.core.manager.AppConfigs
import lib.app.core.manager.LoginNavigator
import lib.app.core.manager.UserCenter
import lib.app.core.util.BuildFlags
import lib.app.core.util.EventKeys
import lib.base.core.log.AppLog
import lib.base.core.update.VersionChecker
import lib.util.common.tools.AppInfoUtils
import lib.util.common.tools.DateFormatUtils
import java.util.Date

class MineActivity : AppBaseActivity(), View.OnClickListener  {
    /**
     * Set in initViewModel; because it is lateinit, any use before that throws.
     */
    private lateinit var mViewModel: MineViewModel
    private var handler = Handler()
    /**
     * initView sets this back to true and onStart consumes it.
     */
    private var needsLoad = true


    companion object Launcher {
        fun start(mContext: Context) {
            val i = Intent(mContext, MineActivity::class.java)
            mContext.startActivity(i)
        }
    }


    override fun initViewModel() {
        super.initViewModel()
        // The factory is scoped to this activity, so the same MineViewModel instance is returned
        // across configuration changes.
        mViewModel = ViewModelProvider(this, ViewModelProvider.AndroidViewModelFactory(application)).get(
            MineViewModel::class.java
        )
    }

    override fun initView() {
        needsLoad = true

        findViewById<TextView>(R.id.tv_version).setText(AppInfoUtils.getAppVersionName())

        // Draws the panel with no goods item from session state alone, before any user info has
        // been fetched.
        updatePanel()


        findViewById<RelativeLayout>(R.id.rl_feedback).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.rl_user_xy).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.rl_ys_xy).setOnClickListener(this)
        findViewById<Button>(R.id.tb_out).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.ll_pay).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.rl_logout).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.rl_version).setOnClickListener(this)
        findViewById<Button>(R.id.tb_pay).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.rl_test).setOnClickListener(this)

        registerObservers()
    }

    override fun getLayoutId(): Int = R.layout.activity_mine

    override fun statusBarColor(): Int = com.just.agentweb.R.color.white


    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.rl_logout -> {
                LoginNavigator.openLogout(this)
            }
            R.id.rl_feedback -> {
                LoginNavigator.openFeedback(this)
            }
            R.id.rl_user_xy -> {
                LoginNavigator.openUserAgreement(this)
            }
            R.id.rl_ys_xy -> {
                LoginNavigator.openPrivacyPolicy(this)
            }
            R.id.rl_version -> {
                showLoading()
                // Loading is hidden whenever the callback runs, and a null result shows nothing. A
                // positive comparison of the remote version against the installed one opens the
                // update dialog; any other result shows a toast.
                mViewModel.checkVersion { mResult: VersionModel? ->
                    hideLoading()
                    mResult?.let {
                        if (VersionChecker.compare(mResult.nVersion, AppInfoUtils.getAppVersionName()) > 0) VersionChecker.showUpdate(this, mResult)
                        else showToast("已是最新版本!")
                    }
                }
            }
            R.id.tb_out -> {
                // Clears the session through the view model, then closes this screen.
                mViewModel.logout()
                finish()
            }
            R.id.tb_pay, R.id.ll_pay -> {
                LoginNavigator.openPay(this)
            }
            R.id.rl_test -> {
                val data: AppItemConfig? = AppConfigs.get("key_inside_test")
                // Does nothing unless a config entry exists under this key and has a non-empty
                // url.
                if (data == null || data.url.isEmpty()) return
                LoginNavigator.openWeb(this, WebArgs(data.url))
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops any pending delayed loadUserStatus so it cannot run after the activity is
        // destroyed.
        handler.removeCallbacksAndMessages(null)
    }

    override fun onStart() {
        super.onStart()
        // Show the loading indicator only on the first start
        if (needsLoad) {
            needsLoad = false
            showLoading()
        }
        if (pendingRefresh) {
            pendingRefresh = false
            // Refreshes after one second in this branch; otherwise the refresh runs at once on
            // every start.
            handler.postDelayed({ loadUserStatus() }, 1000)
        } else {
            loadUserStatus()
        }
    }

    private fun registerObservers() {
        // The observer is tied to this activity's lifecycle, so pay results stop arriving once it
        // is destroyed.
        LiveEventBus.get(EventKeys.payResult() , Boolean::class.java).observe(this) { state: Boolean? -> onPayResult(state) }
    }

    private var pendingRefresh = false

    private fun onPayResult(state: Boolean?) {
        hideLoading()
        // Loading is cleared for any result, and only true shows the toast.
        if (state!!) showToast("支付成功")
    }

    private fun loadUserStatus() {
        mViewModel.fetchUserInfo { state: Boolean, msg: String? ->
            hideLoading()
            if (!state) showToast(msg)

            if (!UserCenter.session.isVip) {
                // Only the first goods item is used; a null or empty list falls back to the
                // default non-VIP texts.
                mViewModel.loadFirstGood { result: List<GoodModel>? -> updatePanel(result?.getOrNull(0)) }
            } else updatePanel(null)
        }
    }



    /**
     * User and VIP state come from the session, not from the argument. The argument only feeds the
     * non-VIP texts and the pay row's tag. With no current user, only the phone line is set, to an
     * empty string.
     */
    fun updatePanel(data: GoodModel? = null) {
        val user: UserModel? = UserCenter.session.currentUser()
        if (user != null) {
            if (UserCenter.session.isVip) {
                findViewById<Button>(R.id.tb_pay).setVisibility(View.GONE)
                findViewById<TextView>(R.id.tv_vip_text).setText("您已成为VIP")
                findViewById<TextView>(R.id.tv_vip_price).setVisibility(View.VISIBLE)
                // levelEndTime goes to Date(long), so it is read as epoch milliseconds and shown
                // as a day.
                findViewById<TextView>(R.id.tv_vip_price).setText(
                    DateFormatUtils.format(
                        Date(user.levelEndTime), "yyyy-MM-dd") + "到期")
                findViewById<TextView>(R.id.tv_vip_price).setTextColor(Color.parseColor("#ff1A1A1A"))
                findViewById<TextView>(R.id.tv_free_num).setVisibility(View.GONE)
            } else {
                findViewById<Button>(R.id.tb_pay).setVisibility(View.VISIBLE)
                // Stores the goods item, or null, as the view tag of the pay row.
                findViewById<LinearLayout>(R.id.ll_pay).setTag(data)
                findViewById<TextView>(R.id.tv_vip_text).setText(if (data != null && data.title != null) data.title else "成为VIP,无限制使用")
                findViewById<TextView>(R.id.tv_vip_price).setText(if (data == null) "" else if (data.subTitle == null) "" else data.subTitle)
                findViewById<TextView>(R.id.tv_vip_price).setTextColor(Color.parseColor("#ffFF0A00"))
                findViewById<TextView>(R.id.tv_free_num).setVisibility(View.VISIBLE)
            }
            findViewById<LinearLayout>(R.id.ll_pay).setVisibility(View.VISIBLE)
        }
        var phone: String = user?.phone ?: ""
        // Mask the middle digits of the phone number
        if (phone.length >= 11) {
            // For example, 12345678901 becomes 123****8901: the first three characters, four
            // stars, then everything from index 7. Values shorter than 11 characters are shown
            // unmasked.
            phone = phone.substring(0, 3) + "****" + phone.substring(7)
        }
        findViewById<TextView>(R.id.tv_phone).setText(phone)

        AppLog.d(getLogTag(), "packageName--->" + getPackageName())
        AppLog.d(getLogTag(), "BuildConfig--->1001")

        if (BuildFlags.isReviewBuild())
            findViewById<LinearLayout>(R.id.ll_pay).setVisibility(View.GONE)
    }
}
