/*
 * Two tests on the mine tab. One opens the report dialog and checks its hint and width. It refuses
 * an empty send while keeping the dialog open, then sends padded text that the server stores
 * trimmed along with the user's phone, and ends with logout clearing UserStore. The other goes
 * from AboutActivity to WebActivity twice and reads the WebView's last loaded URL.
 */
package com.renlevex.app

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.core.view.children
import app.manager.UserStore
import com.renlevex.app.activities.main.fragments.MineFragment
import com.renlevex.app.activities.mine.AboutActivity
import com.renlevex.app.activities.web.WebActivity
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MineTest {

    /**
     * Returns the view itself if it is a WebView, otherwise the first match found depth-first in
     * child order, or null when there is none.
     */
    private fun webView(v: View): WebView? = v as? WebView ?: (v as? ViewGroup)?.children?.firstNotNullOfOrNull { webView(it) }

    /** J2: 举报反馈 shows its instructions, refuses empty text, sends typed text; 退出登录 logs out. */
    @Test
    fun reportReachesTheServerAndLogoutClearsTheUser() {
        logIn("13700000002")
        val main = openMain()
        val mine = main.showTab<MineFragment>(2)
        tap(mine, "举报反馈")

        val dialog = ShadowDialog.getLatestDialog()
        val input = dialog.findViewById<TextView>(R.id.tv_content)
        assertEquals("输入举报反馈内容，并留下您的联系方式，我们会3个工作日内处理，并反馈给您", "${input.hint}")
        val screen = main.resources.displayMetrics.widthPixels // the dialog is wide enough to read
        // The dialog must span at least 60% of the screen; on a 1080-pixel-wide screen that is 648
        // pixels.
        assertTrue(dialog.window!!.decorView.width >= screen * 0.6)
        dialog.findViewById<TextView>(R.id.tv_ok).performClick()
        assertEquals("请输入内容", latestToast())
        // After the refusal the dialog stays open so the user can type.
        assertTrue(dialog.isShowing)

        // Leading and trailing spaces are sent; the stored content must be trimmed while the inner
        // space is kept.
        input.text = "  有人发广告 联系13700000002  "
        dialog.findViewById<TextView>(R.id.tv_ok).performClick()
        // The wait needs both the server record and the success toast, so neither is checked too
        // early.
        idleUntil { Backend.server.reports().isNotEmpty() && latestToast() == "举报提交成功" }
        assertEquals("有人发广告 联系13700000002", Backend.server.reports().single().content)
        // The phone stored with the report is the logged-in user's, not parsed from the text.
        assertEquals("13700000002", Backend.server.reports().single().phone)

        mine.findViewById<TextView>(R.id.tb_out).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Logout clears the stored user, and the button label switches back.
        assertNull(UserStore.getUser())
        assertEquals("立即登录", mine.findViewById<TextView>(R.id.tb_out).text.toString())
    }

    /** J13: 我的 → 关于我们 → 用户协议 opens the web page at the stand-in's agreement address, titled 用户协议; 个人信息使用说明 opens the privacy page. */
    @Test
    fun agreementOpensTheWebPage() {
        val main = openMain()
        tap(main.showTab<MineFragment>(2), "关于我们")
        val about = Robolectric.buildActivity(AboutActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        tap(about.window.decorView, "用户协议")
        val web = Robolectric.buildActivity(WebActivity::class.java, shadowOf(about).nextStartedActivity).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("返回", "用户协议"), visibleTexts(web.findViewById(R.id.titleBar)))
        // The address is built from the server's baseUrl, so the page follows whichever server the
        // test runs.
        assertEquals(Backend.server.baseUrl + "/service_xhy.html", shadowOf(webView(web.findViewById(R.id.container))).lastLoadedUrl)

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        tap(about.window.decorView, "个人信息使用说明")
        val privacy = Robolectric.buildActivity(WebActivity::class.java, shadowOf(about).nextStartedActivity).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        // The privacy link loads a different page on the same server.
        assertEquals(Backend.server.baseUrl + "/privacy_android.html", shadowOf(webView(privacy.findViewById(R.id.container))).lastLoadedUrl)
    }
}
