/*
 * Stores whether the privacy agreement was accepted, in a lazily created Preferences instance, and
 * shows the agreement dialog. showPrivacyDialog builds a non-cancelable MessageDialog whose bind
 * step fills the message through appendPolicyText, which mixes string resources with two clickable
 * links. Agreeing stores the flag, calls AppManager.initSdkIfAgreed and reports true. Exiting only
 * dismisses the dialog and reports false.
 */
package app.media

import android.content.Context
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.core.AppManager
import app.manager.Navigator
import com.kongzue.dialogx.interfaces.OnBindView
import com.kongzue.dialogx.dialogs.MessageDialog
import com.umeng.umzid.R
import app.common.Preferences

/**
 * 隐私协议
 *
 */
object PrivacyPolicy {

    /** 本地存储是否已同意隐私协议的key */
    const val PRIVACY_KEY: String = "KEY_USER_PRIVACY"
    /**
     * Created on the first getPrefs call and reused by every later call.
     */
    private var prefs: Preferences? = null

    /**
     * 是否同意隐私协议
     *
     * @param mContext
     * @return 如果同意返回 true，否则 false
     */
    fun isPrivacyAccepted(mContext: Context): Boolean {
        // Returns false until setPrivacyAccepted has stored true.
        return getPrefs(mContext)?.getBoolean(PRIVACY_KEY, false) ?: false;
    }

    /**
     * 获取偏好设置
     *
     * @param context 上下文
     * @return Sp 对象或 null
     */
    private fun getPrefs(context: Context): Preferences? {
        // Built from the application context, so the cached instance keeps no reference to the
        // caller's Activity.
        if (prefs == null) {
            prefs = Preferences(context.applicationContext)
        }
        return prefs
    }

    /**
     * 设置隐私协议同意状态
     *
     * @param mContext
     */
    fun setPrivacyAccepted(mContext: Context) {
        getPrefs(mContext)?.put(PRIVACY_KEY, true)
    }

    /**
     * 添加策略文本
     *
     * @param textView TextView
     */
    private fun appendPolicyText(textView: TextView) {
        val context = textView.context
        // The message is built by appending, in order: greeting, first resource text, user
        // agreement link, second resource text, privacy policy link, a full stop, third resource
        // text.
        textView.append("欢迎使用${context.getString(R.string.app_name)}APP！")
        textView.append(context.getString(R.string.dialog_privacy_policy_1))

        // 用户协议
        val agreeText = SpannableString("《用户使用协议》")
        // The span covers the whole link string, from 0 to its length. EXCLUSIVE_EXCLUSIVE keeps
        // text appended next to it out of the link.
        agreeText.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                Navigator.openUserAgreement(context)
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                // Draws the link in the app's main color without the default underline.
                ds.color = ContextCompat.getColor(context, R.color.app_main)
                ds.setUnderlineText(false)
            }
        }, 0, agreeText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        textView.append(agreeText)
        // LinkMovementMethod makes the ClickableSpan react to taps; without it the links would
        // only be styled.
        textView.movementMethod = LinkMovementMethod.getInstance()
        textView.append(context.getString(R.string.dialog_privacy_policy_2))

        // 隐私政策
        val policyText = SpannableString("《隐私政策》")
        policyText.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                Navigator.openPrivacyPolicy(context)
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = ContextCompat.getColor(context, R.color.app_main)
                ds.setUnderlineText(false)
            }
        }, 0, policyText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        textView.append(policyText)

        textView.append("。")
        textView.movementMethod = LinkMovementMethod.getInstance()
        textView.append(context.getString(R.string.dialog_privacy_policy_3))
    }

    /**
     * 显示隐私协议弹窗
     *
     * @param mContext 上下文
     * @param call 用户选择回调（true: 同意，false: 退出）
     */
    fun showPrivacyDialog(
        mContext: Context,
        title: String,
        message: String,
        call: (isAgreed: Boolean) -> Unit
    ) {
        // setCancelable(false) keeps back and outside taps from closing the dialog, so the user
        // must press one of the two buttons.
        MessageDialog.build()
        .setCustomView(object : OnBindView<MessageDialog>(R.layout.dialog_privacy) {
            override fun onBind(dialog: MessageDialog?, v: View?) {
                val tvTitle = v?.findViewById<TextView>(R.id.tv_title)
                tvTitle?.apply { text = title }

                val tvContent = v?.findViewById<TextView>(R.id.tv_content)
                tvContent?.apply {
                    appendPolicyText(this)
                }

                val tvExit = v?.findViewById<TextView>(R.id.tv_cancel)
                tvExit?.apply {
                    text = "退出"
                    setOnClickListener { onExitClick(dialog, call, it) }
                }

                val tvAgree = v?.findViewById<TextView>(R.id.tv_ok)
                tvAgree?.apply {
                    text = "同意"
                    setOnClickListener { onAgreeClick(dialog, mContext, call, it) }
                }
            }

            private fun onExitClick(
                dialog: MessageDialog?,
                call: (Boolean) -> Unit,
                v: View?
            ) {
                // Exiting stores nothing, so isPrivacyAccepted stays false and the dialog can be
                // shown again.
                dialog?.dismiss()
                call(false)
            }

            private fun onAgreeClick(
                dialog: MessageDialog?,
                mContext: Context,
                call: (Boolean) -> Unit,
                v: View?
            ) {
                dialog?.dismiss()
                // The flag is written before initSdkIfAgreed is called and before the caller is
                // told, so both run with acceptance already stored.
                setPrivacyAccepted(mContext)
                AppManager.initSdkIfAgreed()
                call(true)
            }
        })
        .setCancelable(false)
        .show()
    }


}
