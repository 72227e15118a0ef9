/*
 * Drives the chat screen end to end under Robolectric: IMActivity is opened through
 * HomeFragment.openChat, its rendered bubbles are read with shown, and messages go in through
 * send, which waits for a given bubble count. The test checks the welcome text and then two
 * answers, the second of which refers back to the first question. It also checks that UserStore's
 * chat count drops per answer, that a banned-word refusal costs nothing, and that long-press
 * deletes a message. A second IMActivity built from the same intent must show the same history.
 */
package com.renlevex.app

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.data.FeatureType
import app.manager.UserStore
import app.prompt.model.PromptItem
import com.renlevex.app.activities.chat.IMActivity
import com.renlevex.app.activities.main.fragments.HomeFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment

/**
 * shown reads only the RecyclerView's attached children, so on a shorter screen rows scrolled off
 * would be missing and the bubble counts passed to send would never be reached.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp") // tall enough to show the whole conversation
class ChatTest {

    /** The message texts the chat list shows. */
    private fun shown(im: IMActivity): List<String> {
        val list = im.findViewById<RecyclerView>(R.id.msg_list)
        // Only laid-out rows are read, not the adapter's items; a row without
        // chat_item_content_text is dropped by mapNotNull rather than counted as an empty string.
        return (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<TextView>(R.id.chat_item_content_text)?.text?.toString() }
    }

    /** Types [text] and taps 发送, then waits until the screen shows [count] messages. */
    private fun send(im: IMActivity, text: String, count: Int) {
        im.findViewById<TextView>(R.id.input_et).text = text
        im.findViewById<View>(R.id.send_btn).performClick()
        // The wait also requires that no bubble is blank, so a row whose text has not been filled
        // in yet does not satisfy the count.
        idleUntil { shown(im).size == count && !shown(im).contains("") }
    }

    /** J11: chat — questions answered by the stand-in, a banned word refused before sending, a message deleted, history from Room. */
    @Test
    fun chatAnswersRefusesBannedDeletesAndKeepsHistory() {
        val main = openMain()
        logIn("13800000904")
        val home = main.supportFragmentManager.fragments.first { it is HomeFragment } as HomeFragment
        home.openChat(PromptItem(FeatureType.SEARCH.code, FeatureType.SEARCH.label)) // as the KEY_CUSTOM_AI tile calls it
        // The started intent may appear only after queued work runs, so the wait peeks at the
        // shadow's queue without consuming it; nextStartedActivity then takes it.
        idleUntil { shadowOf(main).peekNextStartedActivity() != null }
        val intent = shadowOf(main).nextStartedActivity
        // The intent is kept so a second IMActivity can be built from it later for the history
        // check.
        val im = Robolectric.buildActivity(IMActivity::class.java, intent).setup().get()
        idleUntil { shown(im).isNotEmpty() }
        val welcome = shown(im).single() // with the stand-in's hot questions as links
        assertTrue(welcome, welcome.startsWith("您好，我是您的智能助理") && welcome.contains("怎么写出爆款小红书标题？"))

        val q1 = "夏天去海边穿什么好看"
        val q2 = "防晒霜怎么选"
        // Counts include the welcome: welcome, q1 and its answer make 3, then q2 and its answer
        // make 5, so the answers sit at indices 2 and 4.
        send(im, q1, 3)
        send(im, q2, 5)
        val (a1, a2) = shown(im)[2] to shown(im)[4]
        assertTrue(a1, a1.contains("「$q1」") && a1.contains("小黄鱼"))
        assertTrue(a2, a2.startsWith("接着你前面说的「$q1」，") && a2.contains("「$q2」"))

        // Read before the banned-word send so the count can be compared after the refusal.
        val chatsLeft = UserStore.getAiChatCount()
        assertEquals(3, chatsLeft) // 5 free, one per answer
        // The refused message still adds two rows, the question and the refusal text, taking the
        // count from 5 to 7 with the refusal at index 6.
        send(im, "这是全网最好的防晒霜吗", 7)
        assertEquals("内容包含违禁词：最好", shown(im)[6])
        assertEquals(chatsLeft, UserStore.getAiChatCount())

        findText(im.findViewById(R.id.msg_list), a1)!!.performLongClick()
        // The delete action is in a PopupWindow, not a dialog, so it is reached through the
        // application shadow's latest popup.
        shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.findViewById<View>(R.id.tv_delete).performClick()
        idleUntil { !shown(im).contains(a1) }

        val again = Robolectric.buildActivity(IMActivity::class.java, intent).setup().get()
        idleUntil { shown(again).isNotEmpty() }
        // A fresh activity can only show what was stored, so equal lists show the history
        // persisted with the deleted answer left out.
        assertEquals(shown(im), shown(again))
        assertFalse(shown(again).contains(a1))
    }
}
