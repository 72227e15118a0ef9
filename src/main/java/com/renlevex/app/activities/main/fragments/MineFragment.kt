/*
 * Renders the "mine" tab of the main screen. It shows login state, VIP status and expiry, a masked
 * phone number and remaining-use text, and it routes taps on its rows to navigation, dialogs or
 * network calls. All displayed data is read fresh from UserStore and ConfigManager on each
 * updateUi call. Three paths trigger a redraw: lazy loading with a user-info fetch, the
 * login-state event bus, and the logout tap. A closure on the title bar counts rapid taps and
 * turns on debug logging.
 */
package com.renlevex.app.activities.main.fragments

import android.app.Dialog
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.text.format.DateUtils
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import app.common.DateFormatUtil
import com.blankj.utilcode.util.ToastUtils
import com.hjq.bar.TitleBar
import com.jeremyliao.liveeventbus.LiveEventBus
import com.renlevex.app.R
import com.renlevex.app.activities.AppBaseFragment
import com.renlevex.app.activities.mine.MineViewModel
import com.renlevex.app.activities.web.WebModel
import com.renlevex.app.db.model.GoodModel
import com.renlevex.app.net.HttpService
import app.manager.ConfigManager
import app.manager.Navigator
import app.manager.UserStore
import app.media.DialogUtils
import app.media.EventKeys
import app.media.TextHelper
import java.util.Date
import app.logging.DebugLog

/**
 * The fragment is its own click listener, so every row registered in onViewCreated is handled by
 * the single when over view ids in onClick.
 */
class MineFragment : AppBaseFragment(), View.OnClickListener {
    private lateinit var mViewModel: MineViewModel
    /**
     * Any callbacks or messages pending on this handler are cleared in onDestroy.
     */
    private val handler = Handler()

    companion object {
        fun newInstance(): MineFragment {
            return MineFragment()
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_mine
    }

    override fun initData() {
        super.initData()
        // The ViewModel is scoped to this fragment's own viewModelStore, so it lives and dies with
        // the fragment rather than the activity; app!! throws if app is null.
        this.mViewModel = ViewModelProvider(
            viewModelStore,
            ViewModelProvider.AndroidViewModelFactory(app!!)
        ).get(MineViewModel::class.java)
    }

    override fun lazyLoad() {
        DebugLog.debug(logTag, "--->onShow")
        super.lazyLoad()
        this.refreshData()
    }

    /**
     * The action runs only with a stored login; otherwise the login screen opens instead, so the
     * gated screens are never reached while logged out.
     */
    private fun runIfLoggedIn(action: () -> Unit) {
        if (UserStore.isLoggedIn()) {
            action()
        } else {
            Navigator.openLogin(fragmentActivity)
        }
    }

    override fun onClick(view: View?) {
        // If the fragment is detached there is no activity, and no branch runs.
        val activity = activity ?: return
        when (view?.id) {
            R.id.rl_test -> {
                // The test entry opens only when the config exists and its url is non-empty;
                // otherwise the tap does nothing.
                val config = ConfigManager.findConfig("key_inside_test")
                config?.url?.let { url ->
                    if (url.isNotEmpty()) {
                        Navigator.openWeb(activity, WebModel(url))
                    }
                }
            }
            R.id.rl_jubao -> showFeedbackDialog()
            R.id.rl_feedback -> Navigator.openFeedback(activity)
            R.id.rl_about -> Navigator.openAbout(activity)
            R.id.rl_logout -> Navigator.openLogout(activity)
            // When logged out, this button reads as a login button and runIfLoggedIn opens login.
            // When logged in, it logs out, posts false so every login-state observer (this
            // fragment included) redraws, and then redraws directly without touching the sale
            // text.
            R.id.tb_out -> {
                runIfLoggedIn {
                    mViewModel.logout()
                    LiveEventBus.get<Boolean>(EventKeys.loginState.key()).post(false)
                    updateUi(null, false)
                }
            }

            R.id.rl_lxkf -> Navigator.openCustomerService(activity)
            // Both the button and the pay row open the VIP screen, and both are gated on login.
            R.id.tb_pay,
            R.id.ll_pay -> {
                runIfLoggedIn { Navigator.openVip(activity) }
            }

            R.id.rl_bind_code -> runIfLoggedIn { Navigator.openUserBindCode(activity) }
            R.id.rl_tishi -> this.activity?.let { DialogUtils.showAiHintDialog(it, false) }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        handler.removeCallbacksAndMessages(null)
    }

    override fun onResume() {
        DebugLog.debug(logTag, "--->onResume")
        super.onResume()
    }

    override fun onStart() {
        DebugLog.debug(logTag, "--->onStart")
        super.onStart()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TitleBar>(R.id.titleBar).setLeftIcon(null)
        // The views are filled from the stored user before any network refresh, so a returning
        // user sees cached values at once.
        updateUi()

        requireView().findViewById<RelativeLayout>(R.id.rl_lxkf).setOnClickListener(this)
        requireView().findViewById<RelativeLayout>(R.id.rl_feedback).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.tb_out).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.ll_pay).setOnClickListener(this)
        requireView().findViewById<RelativeLayout>(R.id.rl_logout).setOnClickListener(this)
        requireView().findViewById<RelativeLayout>(R.id.rl_about).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.tb_pay).setOnClickListener(this)
        requireView().findViewById<View>(R.id.rl_test).setOnClickListener(this)
        requireView().findViewById<View>(R.id.rl_jubao).setOnClickListener(this)
        requireView().findViewById<View>(R.id.rl_tishi).setOnClickListener(this)
        requireView().findViewById<View>(R.id.rl_bind_code).setOnClickListener(this)

        this.observeLoginState()
        this.setupTitleBar()

        // The bind-code row is shown only when a "key_bindCode" config entry exists.
        this.requireView().findViewById<View>(R.id.rl_bind_code).let { rl ->
            val config = ConfigManager.findConfig("key_bindCode")
            rl?.setVisibility(if (config == null) View.GONE else View.VISIBLE)
        }
        if (UserStore.isLoggedIn()) {
            HttpService.fetchVipSale() {

            }
        }

    }

    /**
     * The observer is tied to this fragment's lifecycle. The posted value is only logged, because
     * updateUi reads login state from UserStore itself.
     */
    private fun observeLoginState() {
        LiveEventBus
            .get(EventKeys.loginState.key(), Boolean::class.java)
            .observe(this) { loggedIn ->
                DebugLog.debug(logTag, "登录状态变化：$loggedIn")
                updateUi(null, false)
            }
    }

    /**
     * After the fetch, a failure shows its message as a toast, with an empty text when the message
     * is null. The UI is redrawn in both cases from whatever UserStore now holds.
     */
    private fun fetchUserInfo() {
        if (UserStore.isLoggedIn()) {
            mViewModel.fetchUserInfo { success, msg ->
                if (!success) {
                    showToast(msg ?: "")
                }
                if (!UserStore.isVip()) {
                    updateUi(null)
                } else {
                    updateUi(null)
                }
            }
        }
    }

    private fun refreshData() {
        if (UserStore.isLoggedIn()) {
            fetchUserInfo()
        } else {
            updateUi(null)
        }
    }

    /**
     * Login and VIP state come from UserStore, not from the parameters. data is only stored as the
     * tag of ll_pay in the non-VIP branch. updateVip decides whether the sale text is recomputed.
     */
    private fun updateUi(data: GoodModel? = null, updateVip: Boolean = true) {
        val user = UserStore.getUser()

        val isLoggedIn = user != null
        val isVip = UserStore.isVip()
        if (isVip) {
            requireView().findViewById<Button>(R.id.tb_pay).setVisibility(View.GONE)
            requireView().findViewById<TextView>(R.id.tv_vip_text).setText("您已成为VIP")
            requireView().findViewById<TextView>(R.id.tv_vip_price).setVisibility(View.VISIBLE)
            // levelEndTime is treated as epoch milliseconds; a missing user or time becomes 0L and
            // formats as the epoch date.
            val vipEndData = DateFormatUtil.format(Date(user?.levelEndTime ?: 0L), "yyyy-MM-dd")
            requireView().findViewById<TextView>(R.id.tv_vip_price).text =
                vipEndData + "到期"
            requireView().findViewById<TextView>(R.id.tv_vip_price)
                .setTextColor(Color.parseColor("#ff1A1A1A"))
            requireView().findViewById<TextView>(R.id.tv_free_num).setVisibility(View.GONE)
        } else {
            // tb_pay is hidden in both branches, so for non-VIP users the pay action is reached
            // through ll_pay.
            requireView().findViewById<Button>(R.id.tb_pay).setVisibility(View.GONE)
            requireView().findViewById<LinearLayout>(R.id.ll_pay).setTag(data)
            requireView().findViewById<TextView>(R.id.tv_vip_text).setText("成为VIP,随心使用")
            requireView().findViewById<TextView>(R.id.tv_vip_price).setText(
                ""
            )
            requireView().findViewById<TextView>(R.id.tv_vip_price)
                .setTextColor(Color.parseColor("#ffFF0A00"))
            requireView().findViewById<TextView>(R.id.tv_free_num).setVisibility(View.VISIBLE)
        }
        val phone = user?.phone ?: ""
        // Numbers of 11 or more characters keep the first 3 and everything from index 7 onward, so
        // "12345678901" becomes "123****8901". Shorter strings, including the empty string for no
        // user, are shown unchanged.
        requireView().findViewById<TextView>(R.id.tv_phone).text =
            (if (phone.length >= 11) (phone.substring(0, 3) + "****" + phone.substring(7)) else phone)
        requireView().findViewById<View>(R.id.rl_phone)?.setVisibility(if (isLoggedIn) View.VISIBLE else View.GONE)
        requireView().findViewById<View>(R.id.rl_logout)?.setVisibility(if (isLoggedIn) View.VISIBLE else View.GONE)
        // The button stays visible whether or not a user is logged in; only its text switches
        // between logout and login.
        requireView().findViewById<View?>(R.id.tb_out)?.setVisibility(View.VISIBLE)
        if (isLoggedIn) {
            requireView().findViewById<TextView>(R.id.tb_out).text = "退出登录"
        } else {
            requireView().findViewById<TextView>(R.id.tb_out).text = "立即登录"
        }
        DebugLog.debug(this.logTag, "packageName--->" + this.context?.packageName)
        DebugLog.debug(this.logTag, "BuildConfig--->c_all")
        if (updateVip) {
            updateVipSale()
        }
        // Remaining-use text is shown only for logged-in users and cleared otherwise.
        var freeNum = ""
        if (isLoggedIn) {
            freeNum = TextHelper.getRemainingText()
        }
        requireView().findViewById<TextView>(R.id.tv_free_num).setText(freeNum)
    }

    private fun updateVipSale() {
        // The text is cleared first, so a title from an earlier call does not linger when the
        // config entry is absent.
        requireView().findViewById<TextView>(R.id.tv_vip_sale).setText("")
        if (!UserStore.isVip()) {
            ConfigManager.findConfig("key_vip_sale_for_android")?.let { config ->
                requireView().findViewById<TextView>(R.id.tv_vip_sale).setText(config.title)
            }
        } else {
            requireView().findViewById<TextView>(R.id.tv_vip_sale).setText("")
        }

    }

    /**
     * The tap count and the first-tap time live in this closure. They start over whenever the view
     * and its listener are recreated.
     */
    private fun setupTitleBar() {
        requireView().findViewById<View>(R.id.titleBar)?.let { titleView ->
            var debugFirstClickNum = 0
            var firstClickTime = -1L
            // 10秒内连续点击标题栏超过3次开启日志
            titleView.setOnClickListener {
                // Trace: taps at 0, 2, 4 and 6 seconds give counts 1 to 4 inside the 10-second
                // window, and the fourth tap (count > 3) enables logging and resets both values.
                debugFirstClickNum++
                if (firstClickTime <= 0) {
                    firstClickTime = System.currentTimeMillis()
                }
                val currentTime = System.currentTimeMillis()
                val timeInterval = currentTime - firstClickTime

                if (timeInterval < DateUtils.SECOND_IN_MILLIS * 10L) {
                    if (debugFirstClickNum > 3) {
                        ToastUtils.showShort("c_all;开启日志了;下次重启后恢复");
                        DebugLog.setEnabled(true)
                        DebugLog.debug(s = "开启日志...");
                        debugFirstClickNum = 0;
                        firstClickTime = -1;
                    }
                } else {
                    // 如果间隔太大，重置计数器
                    if (currentTime - firstClickTime > DateUtils.SECOND_IN_MILLIS * 30L) {
                        debugFirstClickNum = 0;
                        firstClickTime = -1;
                    }
                }
            }
        }
    }

    // ========== 举报反馈 ==========

    private fun showFeedbackDialog() {
        // Reports require login. On OK the dialog is dismissed, and any non-null input is passed
        // on for submission.
        runIfLoggedIn {
            val activity = activity ?: return@runIfLoggedIn
            DialogUtils.showInputDialog(
                activity,
                "输入举报反馈内容，并留下您的联系方式，我们会3个工作日内处理，并反馈给您",
                title = "举报反馈",
                cancel = "取消",
                ok = "提交",
                callback = object : DialogUtils.DialogCallback {
                    override fun onOk(dialog: Dialog?, input: String?, data: Any?) {
                        dialog?.dismiss()
                        input?.let { submitReport(it) }
                    }
                })
        }
    }

    private fun submitReport(reportContent: String?) {
        // Null or empty text returns before the loading indicator appears, so no request is sent
        // and no loading state is left open.
        if (reportContent.isNullOrEmpty()) return
        showLoading()
        HttpService.sendFeedback(content = reportContent) { resp ->
            dismissLoading()
            // The loading indicator is dismissed before the result is checked; a null response
            // counts as a failure and shows the retry toast.
            if (resp?.isOk() == true) {
                showToast("举报提交成功")
            } else {
                showToast("举报提交失败，请重试")
            }
        }
    }
}
