/*
 * Exercises EditTemplateActivity opened from the home tab: the banned-word check on empty and then
 * filled content, the AI layout templates, and the daily chat limit. Banned words are read back as
 * the text under ForegroundColorSpans on the EditText, and their count from the result dialog. The
 * template loop spends all five free chats, so the sixth request is refused with a toast and an
 * upgrade dialog.
 */
package com.renlevex.app

import android.os.Looper
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.renlevex.app.activities.aitheme.template.EditTemplateActivity
import com.renlevex.app.activities.main.fragments.HomeFragment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class EditorTest {

    /** J4: the note editor's 违禁词检测 marks the configured words, AI排版 lays out the note, no chats left shows 升级权益. */
    @Test
    fun bannedWordsTemplateAndChatLimit() {
        val main = openMain()
        logIn("13500000004")
        main.showTab<HomeFragment>(0).findViewById<View>(R.id.tv_add_history).performClick()
        val editor = Robolectric.buildActivity(EditTemplateActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val loop = shadowOf(Looper.getMainLooper())
        val content = editor.findViewById<EditText>(R.id.tv_content)
        editor.findViewById<View>(R.id.ll_check_warn).performClick()
        // Empty content is refused with a toast before any check runs.
        assertEquals("请先输入内容", latestToast())

        content.setText("这款面霜是最好的，绝对不油腻。私信我拿链接！")
        editor.findViewById<View>(R.id.ll_check_warn).performClick()
        // Three seconds of looper time let the check finish and apply its spans before they are
        // read.
        loop.idleFor(Duration.ofSeconds(3))
        // Each span is mapped to the substring it covers, in getSpans order; here that yields 最好,
        // 绝对, 私信我.
        val marked = content.text.let { t -> t.getSpans(0, t.length, ForegroundColorSpan::class.java).map { t.substring(t.getSpanStart(it), t.getSpanEnd(it)) } }
        assertEquals(listOf("最好", "绝对", "私信我"), marked)
        assertEquals("本篇笔记共有3个违禁词(见红色标记处)", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tv_content).text.toString())

        val templates = editor.findViewById<RecyclerView>(R.id.tempRecyclerView)
        // Templates load after the screen opens; waiting for items avoids searching an empty list.
        idleUntil { (templates.adapter?.itemCount ?: 0) > 0 }
        repeat(5) { round -> // a new user has 5 AI chats
            editor.findViewById<View>(R.id.ll_template_content).performClick()
            loop.idle()
            // The text is captured so the wait can tell the template was applied; the template is
            // then found by its preview starting with 📌, not by its position.
            val before = content.text.toString()
            (0 until templates.childCount).map { templates.getChildAt(it) }
                .first { it.findViewById<TextView>(R.id.tv_content).text.startsWith("📌") } // 清单体
                .findViewById<View>(R.id.btn_edit).performClick()
            idleUntil { content.text.toString() != before }
            // Only the first round checks the exact layout, because later rounds apply the
            // template to text that is already laid out.
            if (round == 0) assertEquals("📌 这款面霜是最好的，绝对不油腻。\n1️⃣ 私信我拿链接！\n💬 你怎么看？评论区聊聊～", content.text.toString())
        }
        // The sixth request comes after the five allowed ones are used.
        editor.findViewById<View>(R.id.ll_template_content).performClick()
        assertEquals("今日免费次数已用完", latestToast())
        assertEquals("升级权益", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tv_title).text.toString())
    }
}
