/*
 * Runs a phone-number and SMS-code login screen and passes both network calls to LoginViewModel,
 * reacting in their callbacks. Two text watchers call refreshButtonStates on each edit, which sets
 * the clickable and selected states of the code and login buttons. A successful code request
 * starts a 60-second timer whose countingDown flag keeps the code button disabled until it ends. A
 * successful login posts true on the login-success event key and closes the screen, while an
 * intercepted back press opens the main screen.
 */
package com.renlevex.app.activities.login

import android.content.Context
import android.content.Intent
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import com.blankj.utilcode.util.KeyboardUtils
import app.dialog.CountryPickerDialog
import app.manager.Navigator
import app.media.EventKeys
import app.media.Throttle
import com.blankj.utilcode.util.NetworkUtils
import com.jeremyliao.liveeventbus.LiveEventBus
import com.selladex.lib_base.widgets.ClearEditText
import com.umeng.umzid.R as UmengR
import com.renlevex.app.R
import com.renlevex.app.activities.AppBaseActivity

class LoginActivity : AppBaseActivity() {

    /**
     * Only the get-code tap goes through this guard; login taps are not throttled.
     */
    private val clickGuard = Throttle()

    /**
     * Assigned in initData; the click handlers rely on it being set by then.
     */
    lateinit var mViewModel: LoginViewModel

    companion object {
        fun start(mContext: Context) {
            val intent = Intent(mContext, LoginActivity::class.java)
            mContext.startActivity(intent)
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_login
    }

    private fun returnToMain() {
        Navigator.openMain(this)
    }

    /**
     * Opens the main screen first, then returns whatever the base class decides for the back
     * press.
     */
    override fun interceptBack(): Boolean {
        returnToMain()
        return super.interceptBack()
    }

    /**
     * The view model is scoped to this activity, so it outlives configuration changes; the factory
     * is given the application.
     */
    override fun initData() {
        super.initData()
        mViewModel = ViewModelProvider(
            this,
            ViewModelProvider.AndroidViewModelFactory(application)
        ).get(LoginViewModel::class.java)
    }

    override fun initView() {
        initViews()
        findViewById<TextView>(R.id.tvUserService).setOnClickListener { onUserServiceClick() }
        findViewById<TextView>(R.id.tvPrivacy).setOnClickListener { onPrivacyClick() }
    }

    private fun initViews() {
        findViewById<TextView>(R.id.tv_title).text = "欢迎使用${resources.getString(UmengR.string.app_name)}"
        findViewById<TextView>(R.id.tvGetCode)?.setOnClickListener { onGetCodeClick(it) }
        findViewById<Button>(R.id.tvLogin).setOnClickListener { onLoginClick(it) }
        // Both watchers re-run refreshButtonStates after every edit, so the button states follow
        // the current contents of both fields.
        findViewById<ClearEditText>(R.id.etCode).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable) {
                refreshButtonStates()
            }

            override fun beforeTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        findViewById<ClearEditText>(R.id.etPhoneNum).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable) {
                refreshButtonStates()
            }

            override fun beforeTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        findViewById<TextView>(R.id.tvCountry).setOnClickListener { onCountryClick() }
    }

    private fun onGetCodeClick(v: View) {
        KeyboardUtils.hideSoftInput(v)
        // Throttled so rapid taps don't send several SMS requests; the keyboard is hidden on every
        // tap.
        if (!clickGuard.tryAcquire()) return
        // The number is not trimmed here, so a whitespace-only entry passes this check.
        val phoneNum = findViewById<ClearEditText>(R.id.etPhoneNum).text.toString()
        if (TextUtils.isEmpty(phoneNum)) {
            showToast("请输入手机号")
            return
        }
        showLoading()
        // The countdown starts only after a successful send; on failure the returned message is
        // shown and no countdown starts.
        mViewModel.sendSmsCode(getCountryCode(), phoneNum) { ok, msg ->
            dismissLoading()
            if (ok) {
                showToast("发送成功!")
                startCountdown()
            } else {
                showToast(msg)
            }
        }
    }

    /**
     * Checks run in the order phone, code, network, privacy consent; the first one that fails
     * shows its toast and stops before any request.
     */
    private fun onLoginClick(v: View) {
        KeyboardUtils.hideSoftInput(this)
        val phoneNum = findViewById<ClearEditText>(R.id.etPhoneNum).text.toString()
        if (TextUtils.isEmpty(phoneNum)) {
            showToast("请输入手机号")
            return
        }
        val code = findViewById<ClearEditText>(R.id.etCode).text.toString()
        if (TextUtils.isEmpty(code)) {
            showToast("请输入验证码")
            return
        }
        if (!NetworkUtils.isConnected()) {
            showToastRes(R.string.tip_networkError)
            return
        }
        if (!findViewById<CheckBox>(R.id.cbPrivacy).isChecked) {
            showToastRes(R.string.tip_privacy)
            return
        }
        showWaitDialog(getString(R.string.is_logining))
        // The code is read from the field again rather than reusing the checked value.
        mViewModel.login(phoneNum, findViewById<ClearEditText>(R.id.etCode).text.toString()) { ok, msg ->
            dismissLoading()
            if (ok) {
                postLoginSuccessAndFinish()
            } else {
                showToast(msg ?: "登录失败")
            }
        }
    }

    private fun postLoginSuccessAndFinish() {
        // Posted before finish, so observers of the login-success key hear of the login as this
        // screen closes.
        LiveEventBus.get<Boolean>(EventKeys.loginSuccessKey()).post(true)
        finish()
    }

    private fun onCountryClick() {
        // The picker opens with the current code; a pick writes it back as "+code", the form
        // getCountryCode strips.
        CountryPickerDialog(this, getCountryCode()) {
            findViewById<TextView>(R.id.tvCountry).text = "+${it.code}"
        }.show()
    }

    private fun onUserServiceClick() {
        Navigator.openUserAgreement(this)
    }

    private fun onPrivacyClick() {
        Navigator.openPrivacyPolicy(this)
    }

    private fun getCountryCode(): String {
        // Removes every plus sign, so "+44" becomes "44" for the SMS request.
        return findViewById<TextView>(R.id.tvCountry).text.toString().replace("+", "")
    }

    /**
     * True from startCountdown until the timer's onFinish; refreshButtonStates reads it so typing
     * cannot re-enable the code button mid-countdown.
     */
    private var countingDown = false
    /**
     * Held so onDestroy can cancel a running countdown.
     */
    private var countDownTimer: CountDownTimer? = null

    private fun startCountdown() {
        countingDown = true
        // Runs 60,000 ms with a tick each 1,000 ms; integer division floors the label, so 59,400
        // ms left shows "59s".
        countDownTimer = object : CountDownTimer(60 * 1000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Kept unclickable until the countdown ends; refreshButtonStates checks countingDown.
                findViewById<TextView>(R.id.tvGetCode)?.isClickable = false
                val second = millisUntilFinished / 1000
                findViewById<TextView>(R.id.tvGetCode)?.text = "${second}s"
            }

            override fun onFinish() {
                // Clearing the flag lets the next refreshButtonStates call enable the code button
                // again.
                countingDown = false
                findViewById<TextView>(R.id.tvGetCode)?.isClickable = true
                findViewById<TextView>(R.id.tvGetCode)?.text = "获取验证码"
            }
        }.start()
    }

    /**
     * The code button is clickable only when the raw phone text is non-empty and no countdown
     * runs; its selected state and text color follow the phone check alone.
     */
    private fun refreshButtonStates() {
        if (!TextUtils.isEmpty(findViewById<ClearEditText>(R.id.etPhoneNum)?.text.toString())) {
            findViewById<TextView>(R.id.tvGetCode)?.isClickable = !countingDown
            findViewById<TextView>(R.id.tvGetCode)?.isSelected = true
            findViewById<TextView>(R.id.tvGetCode)?.setTextColor(ContextCompat.getColor(this, R.color.white))
        } else {
            findViewById<TextView>(R.id.tvGetCode)?.setTextColor(ContextCompat.getColor(this, R.color.ui_color_gray_50pa))
            findViewById<TextView>(R.id.tvGetCode)?.isClickable = false
            findViewById<TextView>(R.id.tvGetCode)?.isSelected = false
        }
        // Login needs a non-empty trimmed phone and code and a code longer than three characters:
        // "123" keeps the button off, "1234" turns it on.
        if (!TextUtils.isEmpty(findViewById<ClearEditText>(R.id.etPhoneNum)?.text.toString().trim()) && !TextUtils.isEmpty(
                findViewById<ClearEditText>(R.id.etCode)?.text.toString().trim()
            ) && findViewById<ClearEditText>(R.id.etCode)?.text.toString().length > 3
        ) {
            findViewById<Button>(R.id.tvLogin)?.isClickable = true
            findViewById<Button>(R.id.tvLogin)?.isSelected = true
        } else {
            findViewById<Button>(R.id.tvLogin)?.isSelected = false
            findViewById<Button>(R.id.tvLogin)?.isClickable = false
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops further ticks from updating views after the activity is destroyed.
        countDownTimer?.cancel()
    }

}
