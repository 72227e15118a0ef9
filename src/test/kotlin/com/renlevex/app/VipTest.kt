/*
 * Robolectric test of the VIP shop opened from the 我的 tab. It checks the listed goods, claims the
 * first-order offer, then tries to buy, first without and then with the agreement ticked. buy taps
 * 立即开通, confirms the dialog and waits for the given toast. Orders are read back from
 * Backend.server, and payChannel is switched between the two purchases.
 */
package com.renlevex.app

import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.renlevex.app.activities.main.fragments.MineFragment
import com.renlevex.app.activities.mine.VipActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp") // a phone tall enough to show all three goods
class VipTest {

    /** The prices the goods list shows, top to bottom. */
    private fun prices(list: RecyclerView) = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.tv_price).text.toString() }

    /** Taps 立即开通, confirms the purchase and waits for the app's answer. */
    private fun buy(vip: VipActivity, answer: String) {
        tap(vip.window.decorView, "立即开通")
        // tv_ok is the confirm button of the dialog that 立即开通 opens.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_ok).performClick()
        idleUntil { latestToast() == answer }
    }

    /** J12: VIP shop — goods listed, offer claimed, agreement required, unpaid WeChat and Alipay orders at the offer price. */
    @Test
    fun offerLowersPricesAndOrdersStayUnpaid() {
        val phone = "13800000903"
        val main = openMain()
        logIn(phone)
        main.showTab<MineFragment>(2).findViewById<View>(R.id.ll_pay).performClick()
        val vip = Robolectric.buildActivity(VipActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val list = vip.findViewById<RecyclerView>(R.id.rv_goods)
        // Waits until all three goods are laid out and the offer banner fl_vip_sale is visible.
        idleUntil { list.childCount == 3 && vip.findViewById<View>(R.id.fl_vip_sale).isShown }
        assertEquals(listOf("¥68", "¥168", "¥398"), prices(list))
        assertEquals(listOf("月度会员·30天", "季度会员·90天", "年度会员·365天"), (0 until 3).map { list.getChildAt(it).findViewById<TextView>(R.id.tv_desc).text.toString() })

        tap(vip.window.decorView, "点击领取首单优惠")
        // Claiming the offer lowers every price by 10 yuan.
        idleUntil { prices(list) == listOf("¥58", "¥158", "¥388") }
        assertEquals("优惠已领取，快去使用吧!", latestToast())
        assertTrue(vip.findViewById<TextView>(R.id.tv_vip_time).text.startsWith("首单优惠10元，倒计时结束00:59:"))

        tap(vip.window.decorView, "立即开通")
        // With the agreement unticked, the tap gives only a toast and creates no order for this
        // phone.
        assertEquals("请先阅读并同意小黄鱼付费协议", latestToast())
        assertTrue(Backend.server.orders().none { it.phone == phone })

        vip.findViewById<CheckBox>(R.id.cbPrivacy).isChecked = true
        buy(vip, "请安装微信")
        Backend.server.payChannel = "alipay"
        buy(vip, "支付宝支付失败，请重试;6001")
        val orders = Backend.server.orders().filter { it.phone == phone }
        // Amounts are in fen, so 5800 is the ¥58 offer price of good "1"; both attempts used it.
        assertEquals(listOf("1" to 5800, "1" to 5800), orders.map { it.goodId to it.amount })
        assertTrue(orders.all { it.status == "NOTPAY" })
    }
}
