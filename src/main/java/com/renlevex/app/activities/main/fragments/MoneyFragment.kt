/*
 * Shows an invite-code and study-link screen whose actions are gated by login and VIP status from
 * UserStore. Every gated click goes through runIfVip, which calls runIfLoggedIn first: without a
 * login it opens the login screen, without VIP it shows a tip dialog leading to the VIP page, and
 * only otherwise runs the action. The invite-code label is redrawn on resume and whenever the
 * fragment becomes visible, masked for non-VIP users. The invite button opens a dialog that asks
 * for storage permission and then saves the app logo as a PNG on a background thread.
 */
package com.renlevex.app.activities.main.fragments

import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import app.manager.ConfigManager
import app.manager.Navigator
import app.manager.UserStore
import app.media.DialogUtils
import app.media.ImageProcessor
import app.media.MediaStorage
import app.media.PermissionHelper
import app.media.TextHelper
import core.lib.shared.log.DebugLog
import core.lib.shared.thread.ThreadUtils
import com.renlevex.app.R
import com.renlevex.app.activities.AppBaseFragment
import com.renlevex.app.activities.mine.MineViewModel
import com.renlevex.app.activities.web.WebModel

class MoneyFragment : AppBaseFragment(), View.OnClickListener {

    /**
     * Nothing here posts to this handler; onDestroy clears it with a null token, which drops every
     * pending callback and message.
     */
    private val handler = Handler()

    override fun initData() {
        super.initData()
        // The MineViewModel is scoped to this fragment's viewModelStore and built by the
        // application factory; the !! throws if getApplication() returns null.
        ViewModelProvider(
            this.viewModelStore,
            ViewModelProvider.AndroidViewModelFactory(getApplication()!!)
        ).get(MineViewModel::class.java)
    }

    override fun lazyLoad() {
        DebugLog.log(logTag, "--->onShow")

        super.lazyLoad()
    }

    override fun getLayoutId(): Int = R.layout.activity_main_money_layout

    /**
     * Does nothing if the fragment is detached. Tapping fl_content closes the dialog. Tapping
     * tv_open requests storage permission, and on grant the bundled logo is saved.
     */
    private fun showVipDialog() {
        activity?.let { activity ->
            DialogUtils.showLayoutDialog(activity, R.layout.layout_vip_permission_tip) { dialog ->
                val cancel = dialog.findViewById<View>(R.id.fl_content)
                val opend = dialog.findViewById<View>(R.id.tv_open)

                cancel?.setOnClickListener { dialog.dismiss() }
                opend?.setOnClickListener {
                    PermissionHelper.requestStoragePermission(activity, object : PermissionHelper.PermissionCallback {
                        override fun onDenied() {
                            showToast("请开启存储权限")
                        }

                        override fun onGranted() {
                            // 获取 Bitmap 对象
                            val bitmap = BitmapFactory.decodeResource(resources, R.drawable.ic_logo)
                            // 处理 Bitmap 对象
                            saveBitmap(bitmap)
                        }
                    })
                }
            }
        }
    }

    /**
     * A missing config entry reaches here as "" through orEmpty(), so an unknown key opens
     * nothing.
     */
    private fun openUrl(url: String?) {
        activity?.let { activity ->
            if (url.isNullOrEmpty()) {
                return
            }

            Navigator.openWeb(activity, WebModel(url))
        }
    }

    private fun updateInviteCode() {
        // Uses view? rather than requireView, so a call before the view exists, such as an early
        // setUserVisibleHint, does nothing.
        val tvCode = view?.findViewById<TextView>(R.id.tv_code)
        if (UserStore.isVip) {
            tvCode?.text = "复制邀请码:${UserStore.getUser()?.userCode.orEmpty()}"
        } else {
            tvCode?.text = "复制邀请码:*******"
        }
    }

    /**
     * fragmentActivity is passed to openLogin, and the action is dropped rather than queued, so
     * the user must tap again after logging in.
     */
    private fun runIfLoggedIn(action: () -> Unit) {
        if (UserStore.isLoggedIn) {
            action()
        } else {
            Navigator.openLogin(fragmentActivity)
        }
    }

    /**
     * The action runs only for a logged-in VIP user. A logged-in non-VIP user sees message in a
     * tip dialog whose OK closes it and opens the VIP screen.
     */
    private fun runIfVip(message: String = "开通会员后才可解锁该功能", action: () -> Unit) {
        runIfLoggedIn {
            if (UserStore.isVip) {
                action()
            } else {
                activity?.let { activity ->
                    DialogUtils.showTipDialog(activity, message, object : DialogUtils.DialogCallback {
                        override fun onOk(dialog: Dialog?, button: String?, data: Any?) {
                            dialog?.dismiss()
                            Navigator.openVip(activity)
                        }
                    })
                }
            }
        }
    }

    private fun saveBitmap(bitmap: Bitmap?) {
        if (bitmap != null) {
            // No separator is added here, so the file name is the directory string followed
            // directly by the current millisecond count and ".png".
            val path = MediaStorage.getPicturesDir() + System.currentTimeMillis() + ".png"
            // The path is fixed on the calling thread before the write moves to a worker, and a
            // failed save (ok false) produces no feedback.
            ThreadUtils.executeAsync {
                ImageProcessor.saveBitmap(
                    bitmap,
                    path
                ) { resultPath, ok ->
                    if (ok) {
                        // The save callback can run off the main thread, so the toast is posted
                        // back to it.
                        ThreadUtils.runOnMainThread {
                            showToast("保存成功;路径：$resultPath")
                        }
                    }
                }
            }
        }
    }

    override fun onClick(v: View?) {
        activity ?: return
    }

    private fun initViews() {
        // requireView throws without a view, which is why this is called only from onViewCreated.
        val tvInvite = requireView().findViewById<TextView>(R.id.tv_yaoqing)
        val tvCode = requireView().findViewById<TextView>(R.id.tv_code)
        val tvCommissionGuide = requireView().findViewById<TextView>(R.id.tv_yongjin_gz)
        val tvPoint1 = requireView().findViewById<TextView>(R.id.tv_point1)
        val tvPoint2 = requireView().findViewById<TextView>(R.id.tv_point2)
        val tvPoint3 = requireView().findViewById<TextView>(R.id.tv_point3)
        val tvPoint4 = requireView().findViewById<TextView>(R.id.tv_point4)

        tvInvite.setOnClickListener {
            runIfVip("开通会员后才可解锁邀请码") {
                showVipDialog()
            }
        }

        tvCode.setOnClickListener {
            runIfVip("开通会员后才可解锁邀请码") {
                TextHelper.copyToClipboard(
                    this@MoneyFragment.requireContext(),
                    UserStore.getUser()?.userCode.orEmpty()
                )
            }
        }

        tvCommissionGuide?.setOnClickListener {
            // The commission guide link is the only action here with no login or VIP check.
            openUrl(ConfigManager.findConfig("key_android_yongjin")?.url.orEmpty())
        }

        // The four study points differ only in config key and use runIfVip's default message.
        tvPoint1.setOnClickListener {
            runIfVip {
                openUrl(ConfigManager.findConfig("key_android_study1")?.url.orEmpty())
            }
        }
        tvPoint2.setOnClickListener {
            runIfVip {
                openUrl(ConfigManager.findConfig("key_android_study2")?.url.orEmpty())
            }
        }
        tvPoint3.setOnClickListener {
            runIfVip {
                openUrl(ConfigManager.findConfig("key_android_study3")?.url.orEmpty())
            }
        }
        tvPoint4.setOnClickListener {
            runIfVip {
                openUrl(ConfigManager.findConfig("key_android_study4")?.url.orEmpty())
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews()
    }

    override fun onDestroy() {
        super.onDestroy()
        handler.removeCallbacksAndMessages(null)
    }

    override fun onResume() {
        DebugLog.log(logTag, "--->onResume")
        super.onResume()

        // Redrawing on resume makes the label follow the current UserStore state after the user
        // returns from the login or VIP screens opened here.
        updateInviteCode()
    }

    override fun onStart() {
        DebugLog.log(logTag, "--->onStart")
        super.onStart()

    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // When used as a ViewPager page, onResume may not mark the page as shown, so the label is
        // also refreshed here when it becomes visible.
        if (isVisibleToUser) {
            updateInviteCode()
        }
    }
}
