/*
 * Shows a full-screen splash that refreshes configuration when it is created and, three seconds
 * later, opens the main screen and closes itself. When it is not the root of its task, it finishes
 * at once, and the delayed callback then skips navigation.
 */
package com.renlevex.app.activities.welcome

import android.os.Bundle
import android.os.Handler

import app.manager.ConfigManager
import app.manager.Navigator

import com.gyf.immersionbar.BarHide
import com.gyf.immersionbar.ImmersionBar
import com.selladex.lib_base.base.BaseActivity
import com.renlevex.app.R

class WelcomeActivity : BaseActivity() {

    override fun getLayoutId(): Int
        = R.layout.activity_welcome


    override fun initView() {
        Handler().postDelayed({
            // A relaunch that finished at once (see onCreate) opens no main screen.
            if (isFinishing) return@postDelayed
            // Navigation happens before finish, so the main screen is started from a live
            // activity.
            navigateToMain()
            finish()
        }, 3000)
    }

    fun navigateToMain() {
        Navigator.openMain(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        try {
            super.onCreate(savedInstanceState)
            // A second launch on top of an existing task only closes this splash, which leaves the
            // current task as it is.
            if (!isTaskRoot) {
                finish()
                return
            }
            // 隐藏顶部状态栏
            ImmersionBar.with(this).hideBar(BarHide.FLAG_HIDE_BAR).transparentBar().init()
            ConfigManager.refreshConfigs()

        } catch (e: Exception) {
            e.printStackTrace()
        }

    }
}
