package com.renlevex.app.activities

import android.app.AlertDialog
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import androidx.annotation.ColorRes
import app.manager.UserStore
import app.dialog.DialogContent
import app.dialog.LoadingTitleDialog
import app.dialog.WarnDialog
import com.gyf.immersionbar.ImmersionBar
import com.selladex.lib_base.base.BaseActivity
import app.common.Preferences
import com.renlevex.app.R

abstract class AppBaseActivity : BaseActivity() {
    // color resource id of the status bar
    @ColorRes
    open fun getStatusBarColor(): Int
        = R.color.status_bar_color

    private var loadingDialog: AlertDialog? = null
    protected val preferences by lazy { Preferences(this) }


    fun checkLogin() {
        if (!UserStore.isLoggedIn()) {
            showToast("请登录!")
            finish()
        }
    }


    /**
     * Any existing dialog is dismissed first so only one is tracked and none is left showing.
     */
    override fun showWaitDialog(hint: String, cancelable: Boolean) {
        if (!isFinishing) {
            dismissLoading()
            loadingDialog = LoadingTitleDialog(this, hint).apply {
                setCancelable(cancelable)
            }
            loadingDialog?.show()
        }
    }



    /**
     * Clears the reference so later calls do not dismiss a dialog twice, and drops a pending
     * delayed dismissal.
     */
    open fun dismissLoading() {
        handler.removeMessages(delayedDismissWhat)
        loadingDialog?.dismiss()
        loadingDialog = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initStatusBar()
    }

    override fun onDestroy() {
        super.onDestroy()
        handler.removeCallbacksAndMessages(null)
        dismissLoading()
    }


    /**
     * Runs from onCreate; subclasses override getStatusBarColor or this method to change the bar.
     */
    open fun initStatusBar() {
        ImmersionBar.with(this)
            .fitsSystemWindows(true)
            .statusBarColor(getStatusBarColor())
            .init()
    }

    val handler: Handler = Handler(Looper.getMainLooper())
    private val delayedDismissWhat = 2001
    /**
     * Does nothing if a dialog is already showing, so repeated calls keep the current one; a
     * pending delayed dismissal is dropped either way.
     */
    fun showLoadingDialog() {
        handler.removeMessages(delayedDismissWhat)
        if (!isFinishing) {
            if (loadingDialog?.isShowing == true) return
            showWaitDialog("",true)
        }
    }

    /**
     * The dismissal is a message with this what value, so a later call replaces an earlier one.
     */
    fun dismissLoadingDelay(timeOut: Long = 1000L) {
        handler.removeMessages(delayedDismissWhat)
        handler.sendMessageDelayed(Message.obtain(handler) {
            dismissLoading()
        }.apply { what = delayedDismissWhat }, timeOut)
    }

    /**
     * Reuses the loading dialog slot, so dismissLoading also closes this dialog.
     */
    fun showAiCreateDialog(cancelable: Boolean, content: DialogContent? = null) {
        if (!isFinishing) {
            dismissLoading()
            loadingDialog = WarnDialog(this, content ?: DialogContent("")).apply {
                setCancelable(cancelable)
            }
            loadingDialog?.show()
        }
    }

}
