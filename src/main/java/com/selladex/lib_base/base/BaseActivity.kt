/*
 * Base screen that sets up each subclass in a fixed order: initData runs first, then the layout
 * from getLayoutId is applied, then initView. If the layout holds a TitleBar, its left button goes
 * through the same interceptBack check as the hardware back key. Subclasses also get wait-dialog
 * and toast helpers.
 */
package com.selladex.lib_base.base

import android.os.Bundle
import android.view.KeyEvent
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import app.logging.DebugLog
import com.blankj.utilcode.util.ToastUtils
import com.hjq.bar.OnTitleBarListener
import com.hjq.bar.TitleBar
import com.kongzue.dialogx.dialogs.WaitDialog
import com.selladex.lib_base.R

abstract class BaseActivity : AppCompatActivity() {
    @JvmField
    val logTag: String = "MyDebug_${this::class.java.simpleName}" //日志 tag

    open fun getLogTag(): String {
        return logTag
    }

    abstract fun getLayoutId(): Int
    abstract fun initView()
    open fun initData() {}
    /**
     * Returning true consumes both the title-bar left click and the back key. The activity then
     * stays open.
     */
    open fun interceptBack():Boolean{
        return false
    }

    open fun initTitleBar(titleBar:TitleBar){
        titleBar.setOnTitleBarListener(object : OnTitleBarListener {
            override fun onLeftClick(bar: TitleBar) {
                super.onLeftClick(bar)
                if (interceptBack())return
                finish()
            }
        })
    }

    /**
     * 等待
     */
    open fun showWaitDialog(hint: String, cancelable: Boolean = true) {
        // Skips the dialog while the activity is closing.
        if (isFinishing) {
            return
        }
        WaitDialog.show(hint).setCancelable(cancelable)
    }

    fun showLoading(show: Boolean = true) {
        if (isFinishing) {
            return
        }
        showWaitDialog("加载中...", true)
    }

    /**
     * toast
     */
    fun showToastRes(@StringRes resId: Int) {
        ToastUtils.showShort(resId)
    }

    fun showToast(s: String?) {
        // Null or empty text shows nothing.
        if (s.isNullOrEmpty()) {
            return
        }
        ToastUtils.showShort(s)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        DebugLog.error(getLogTag(), "--->onCreate:$this")
        super.onCreate(savedInstanceState)
        // Runs before setContentView, so views cannot be found here yet.
        initData()
        val layoutId = getLayoutId()
        // A layout ID of zero or less skips the content view and title bar, but initView still
        // runs.
        if (layoutId>0){
            setContentView(layoutId)
            // The TitleBar is optional; layouts without R.id.titleBar skip the listener.
            findViewById<TitleBar>(R.id.titleBar)?.let {titleBar->
                initTitleBar(titleBar)
            }
        }
        initView()

    }

    override fun onDestroy() {
        DebugLog.error(getLogTag(), "--->onDestroy:$this")
        super.onDestroy()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (interceptBack()) {
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

}
