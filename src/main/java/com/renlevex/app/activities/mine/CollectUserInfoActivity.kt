/*
 * Screen that shows the text of the config entry keyed key_personal_android. If ConfigManager
 * finds no such entry, the info view keeps whatever the layout holds. The onClick switch has no
 * branches, so clicks routed to it do nothing.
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

class CollectUserInfoActivity : AppBaseActivity(), View.OnClickListener {

    companion object Starter {
        fun launch(mContext: Context) {
            val intent = Intent(mContext, CollectUserInfoActivity::class.java)
            mContext.startActivity(intent)
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_personal_information
    }

    override fun getStatusBarColor(): Int {
        return R.color.white
    }

    override fun initView() {
        val itemConfig: AppItemConfig? =
            ConfigManager.findConfig("key_personal_android")
        // let skips the update when the lookup returns null.
        itemConfig?.let {
            findViewById<TextView>(R.id.tv_info).setText(it.value)
        }
    }

    override fun onClick(view: View?) {
        when (view?.getId()) {
        }
    }
}
