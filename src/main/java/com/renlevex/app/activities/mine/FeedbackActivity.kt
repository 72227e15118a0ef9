/*
 * Contact screen that fills two contact text views from config entries looked up by key. Each
 * lookup is checked on its own, so a missing entry leaves only its own view unchanged. The onClick
 * switch has no branches.
 */
package com.renlevex.app.activities.mine

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import app.manager.ConfigManager
import com.renlevex.app.R
import com.renlevex.app.activities.AppBaseActivity
import com.renlevex.app.manager.AppItemConfig

class FeedbackActivity : AppBaseActivity(), View.OnClickListener {

    companion object Starter {
        fun launch(mContext: Context) {
            val intent = Intent(mContext, FeedbackActivity::class.java)
            mContext.startActivity(intent)
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_contact_feedback
    }

    override fun getStatusBarColor(): Int {
        return R.color.white
    }

    override fun initView() {
        var config: AppItemConfig? =
            ConfigManager.findConfig("key_warn_email")
        config?.let {
            findViewById<TextView>(R.id.tv_email).setText(it.value)
        }
        // The same variable is reused for the second key, since the first entry is not needed once
        // its view is set.
        config = ConfigManager.findConfig("key_warn_qq")
        config?.let {
            findViewById<TextView>(R.id.tv_qq).setText(it.value)
        }
    }

    override fun onClick(view: View?) {
        when (view?.getId()) {
        }
    }
}
