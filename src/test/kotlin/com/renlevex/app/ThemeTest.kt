/*
 * Robolectric tests that drive the 首页 entries for xhs titles, xhs body and text
 * polish/expand/rewrite, plus a layout check of the option-rows widget. Each flow logs in a fresh
 * number, opens a screen with openFromHome, fills the et_content rows of ll_condition, taps 立即生成
 * and waits for the result. The tv_hint count is read before and after each generation, and it
 * carries over from one screen to the next.
 */
package com.renlevex.app

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.renlevex.app.activities.aitheme.AiTextCreateActivity
import com.renlevex.app.activities.aitheme.AiThemeActivityForRole
import com.renlevex.app.activities.main.MainActivity
import com.renlevex.app.activities.main.fragments.HomeFragment
import androidx.core.view.children
import com.selladex.lib_base.widgets.AutoLinearLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ThemeTest {

    /** Taps the 首页 entry [label] (after the throttle's wait) and opens the screen it starts, once its input fields are built. */
    private fun <T : Activity> openFromHome(main: MainActivity, label: String, cls: Class<T>): T {
        val home = main.showTab<HomeFragment>(0)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        tap(home, label)
        // nextStartedActivity takes the intent that the tap made MainActivity start, so the screen
        // gets the extras of a real launch. Reading it consumes that intent, so a later
        // openFromHome sees only its own.
        val screen = Robolectric.buildActivity(cls, shadowOf(main).nextStartedActivity).setup().get()
        // The input rows are added after setup, so field would find no row until ll_condition has
        // children.
        idleUntil { screen.findViewById<ViewGroup>(R.id.ll_condition).childCount > 0 }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        return screen
    }

    private fun field(screen: Activity, index: Int) =
        screen.findViewById<ViewGroup>(R.id.ll_condition).getChildAt(index).findViewById<EditText>(R.id.et_content)

    private fun text(screen: Activity, id: Int) = screen.findViewById<TextView>(id).text.toString()

    /** J7: 小红书标题 gives titles from the typed theme and 复制 copies the chosen one; 小红书正文 gives a body; each uses one count. */
    @Test
    fun xhsTitlesAndBodyFromTheTypedTheme() {
        val main = openMain()
        logIn("13700000071")
        val titles = openFromHome(main, "小红书标题", AiThemeActivityForRole::class.java)
        assertTrue(text(titles, R.id.tv_hint).startsWith("您当前剩余5次"))
        field(titles, 1).setText("秋冬通勤穿搭") // 爆款仿写's 笔记主题
        tap(titles.window.decorView, "立即生成")
        // Only row 1 is filled, so the refusal shows that row 0 is required as well.
        assertEquals("请输入内容!", latestToast()) // its 参考爆款标题 is required too
        field(titles, 0).setText("通勤穿搭")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        tap(titles.window.decorView, "立即生成")
        val list = titles.findViewById<ViewGroup>(R.id.rc_result)
        idleUntil { list.isShown && list.childCount > 0 }
        val shown = visibleTexts(list)
        assertEquals(5, shown.size)
        // The first title joins both rows: row 0's 通勤穿搭 opens it and row 1's 秋冬通勤穿搭 follows.
        assertEquals("通勤穿搭真的绝了！秋冬通勤穿搭姐妹们冲", shown[0])
        tap(list, shown[2])
        tap(titles.window.decorView, "复制")
        val clipboard = titles.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(shown[2], clipboard.primaryClip!!.getItemAt(0).text.toString())
        // One generation took the count from 5 to 4, and the refused tap took none.
        assertTrue(text(titles, R.id.tv_hint).startsWith("您当前剩余4次"))

        val body = openFromHome(main, "小红书正文", AiThemeActivityForRole::class.java)
        // The body screen starts at 4, so the count is shared with the titles screen rather than
        // kept per screen.
        assertTrue(text(body, R.id.tv_hint).startsWith("您当前剩余4次"))
        field(body, 0).setText("通勤穿搭")
        field(body, 1).setText("秋冬通勤穿搭")
        tap(body.window.decorView, "立即生成")
        idleUntil { body.findViewById<View>(R.id.tv_result).isShown }
        assertTrue(text(body, R.id.tv_result).let { "「通勤穿搭」" in it && it.endsWith("#秋冬通勤穿搭") })
        assertTrue(text(body, R.id.tv_hint).startsWith("您当前剩余3次"))
    }

    /** The option rows: a row starts below the tallest option of the row above, and the layout is as tall as its lowest option. */
    @Test
    fun optionRowsWrapBelowTheTallestOption() {
        val context = RuntimeEnvironment.getApplication()
        val row = AutoLinearLayout(context)
        listOf(60 to 50, 30 to 20, 50 to 40, 40 to 20).forEach { (w, h) -> row.addView(View(context).apply { minimumWidth = w; minimumHeight = h }) }
        // The layout is exactly 100 px wide. Height spec 0 is UNSPECIFIED, so the layout chooses
        // its own height.
        row.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), 0)
        row.layout(0, 0, 100, row.measuredHeight)
        // The views are 60×50, 30×20, 50×40 and 40×20. The first two fit side by side (60 + 30 =
        // 90 ≤ 100), so both sit at top 0. The third would make 140, so it wraps to top 50, the
        // taller of 50 and 20. The fourth fits beside it (50 + 40 = 90), also at top 50. The
        // layout's height is 50 plus that row's tallest view, 40, giving 90.
        assertEquals(listOf(0, 0, 50, 50), row.children.map { it.top }.toList())
        assertEquals(90, row.measuredHeight)
    }

    /** J8: 文本润色 / 扩写 / 改写 from the 首页 row each turn the typed text into their result; opening uses no count, an empty text is refused. */
    @Test
    fun textPolishExpandRewriteFromTheTypedText() {
        val main = openMain()
        logIn("13700000081")
        val input = "今天天气很好。我很喜欢这家店"
        val checks = listOf<Pair<String, (String) -> Boolean>>(
            "文本润色" to { it == "✨ 今天天气特别好。\n🌈 我特别中意这家店。" }, // style 活泼, words swapped
            "文本扩写" to { it.contains("今天天气很好。说到今天天气很好") && it.contains("我很喜欢这家店。") },
            "文本改写" to { it == "今天天气特别好。我特别中意这家店。" }, // 轻度: words swapped
        )
        // used is the index 0, 1, 2, and opening a screen costs nothing. The hint therefore reads
        // 5 - used on entry and 4 - used after generating; on 文本改写, for example, it goes from 3 to
        // 2.
        checks.forEachIndexed { used, (label, check) ->
            val screen = openFromHome(main, label, AiTextCreateActivity::class.java)
            assertTrue(text(screen, R.id.tv_hint).startsWith("您当前剩余${5 - used}次"))
            tap(screen.window.decorView, "立即生成")
            assertEquals("请输入内容!", latestToast())
            assertFalse(screen.findViewById<View>(R.id.ll_result).isShown)
            field(screen, 0).setText(input)
            // A second passes after the refused tap so that the throttle lets the next tap
            // through.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            tap(screen.window.decorView, "立即生成")
            idleUntil { screen.findViewById<View>(R.id.ll_result).isShown }
            assertTrue(label + ": " + text(screen, R.id.tv_result), check(text(screen, R.id.tv_result)))
            assertTrue(text(screen, R.id.tv_hint).startsWith("您当前剩余${4 - used}次"))
        }
    }
}
