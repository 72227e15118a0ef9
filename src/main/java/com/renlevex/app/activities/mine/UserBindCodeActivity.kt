/*
 * This screen takes a friend's invitation code and submits it to the server. The submit button's
 * listener reads the field, normalises the text, rejects it if it is blank, and shows the server's
 * reply as a toast.
 */
package com.renlevex.app.activities.mine

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import com.renlevex.app.R
import com.renlevex.app.activities.AppBaseActivity
import com.renlevex.app.net.HttpService
import java.util.Locale

/**
 * 好友邀请码绑定界面
 */
class UserBindCodeActivity : AppBaseActivity(), View.OnClickListener {

    companion object {
        fun start(mContext: Context) {
            val intent = Intent(mContext, UserBindCodeActivity::class.java)
            mContext.startActivity(intent)
        }
    }


    override fun initView() {
        findViewById<Button>(R.id.tb_submit)
            .setOnClickListener {
                // Trims, then upper-cases with the default locale, so " ab12 " is sent as "AB12".
                // A field holding only spaces trims to empty and is rejected below.
                val code = findViewById<EditText>(R.id.et_code).text.trim().toString().uppercase(Locale.getDefault())
                if (code.isEmpty()) {
                    showToast("请输入好友邀请码")
                    return@setOnClickListener
                }
                // There is no format check on the client. The callback toasts whatever message
                // comes back, and it?.msg is null when the response itself is null.
                HttpService.redeemCode(code) {
                    showToast(it?.msg)
                }
            }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            else -> {}
        }
    }

    override fun getStatusBarColor(): Int {
        return com.just.agentweb.R.color.white
    }

    override fun getLayoutId(): Int {
        return R.layout.activty_bind_code
    }
}
