/*
 * Follows login from a gated home tile: a guest tap opens LoginActivity, and get-code refuses an
 * empty phone, then sends one SMS code that the server records. Editing the phone during the
 * countdown must not make the button clickable again. This is shown by the server's last code
 * staying the same after another touch. The recorded code, with the privacy box checked, logs in,
 * and the mine tab then shows the masked number and the logout label.
 */
package com.renlevex.app

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.renlevex.app.activities.login.LoginActivity
import com.renlevex.app.activities.main.fragments.HomeFragment
import com.renlevex.app.activities.main.fragments.MineFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** J1: login from a gated tile, with the code the stand-in sent. */
@RunWith(RobolectricTestRunner::class)
class LoginTest {

    /**
     * Real down and up events go through the view's touch handling, which respects isClickable,
     * unlike performClick; idling then runs the work they post.
     */
    private fun touch(view: View) {
        val now = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        // Both events share the down time; the up comes 50 ms after it.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1f, 1f, 0))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun gatedTileOpensLoginAndTheCodeLogsIn() {
        val main = openMain()
        val home = main.showTab<HomeFragment>(0)
        tap(home, "小红书标题")
        val next = shadowOf(main).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component!!.className)
        val login = Robolectric.buildActivity(LoginActivity::class.java, next).setup().get()
        val loop = shadowOf(Looper.getMainLooper())
        loop.idleFor(Duration.ofSeconds(1))
        val getCode = login.findViewById<TextView>(R.id.tvGetCode)
        getCode.performClick()
        assertEquals("请输入手机号", latestToast())

        val phone = "13912345678"
        val phoneField = login.findViewById<TextView>(R.id.etPhoneNum)
        phoneField.text = phone
        // Lets work posted by the text change settle before the button is touched.
        loop.idleFor(Duration.ofSeconds(1))
        touch(getCode)
        idleUntil { Backend.server.lastSmsCode(phone) != null }
        val code = Backend.server.lastSmsCode(phone)
        // editing the phone during the countdown leaves the button unclickable: no second code
        loop.idleFor(Duration.ofSeconds(2))
        // Changing and restoring the phone makes the text change fire twice during the countdown.
        phoneField.text = "1391234567"
        phoneField.text = phone
        assertFalse(getCode.isClickable)
        touch(getCode)
        // The real sleep gives a request on another thread time to reach the server before the
        // last code is compared.
        Thread.sleep(500)
        loop.idleFor(Duration.ofSeconds(1))
        assertEquals(code, Backend.server.lastSmsCode(phone))

        login.findViewById<TextView>(R.id.etCode).text = code
        // The privacy box must be checked for login to go ahead.
        login.findViewById<android.widget.CheckBox>(R.id.cbPrivacy).isChecked = true
        login.findViewById<View>(R.id.tvLogin).performClick()
        // The login activity finishing is the sign of success.
        idleUntil { login.isFinishing }

        val mine = main.showTab<MineFragment>(2)
        // The masked form keeps the first three and last four digits.
        idleUntil { findText(mine, "139****5678") != null }
        assertEquals("退出登录", mine.findViewById<TextView>(R.id.tb_out).text.toString())
    }
}
