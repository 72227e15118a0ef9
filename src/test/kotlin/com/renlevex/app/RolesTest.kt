/*
 * Tests the notes tab's role list and role pages. openRole logs in, runs an optional hook before
 * the tab opens, waits until all six role names are visible or the retry text appears, then taps a
 * role and checks the page title. One test seeds a role content in the database and deletes it by
 * long-press and confirm, checking both the screen and the dao. The other builds a note in
 * AiCreateActivity from two keyword fields through five titles to a body, and finds the saved
 * title on the role page.
 */
package com.renlevex.app

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.db.access.DatabaseProvider
import app.manager.UserStore
import com.renlevex.app.activities.aicreate.AiCreateActivity
import com.renlevex.app.activities.main.MainActivity
import com.renlevex.app.activities.main.fragments.UserRoleFragment
import com.renlevex.app.db.model.RoleContentInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp") // room for all six roles on one screen
class RolesTest {

    /**
     * All six names must appear; containsAll ignores their order.
     */
    private val roles = listOf("成分党小鹿", "化妆师阿May", "吃货大橙子", "厨房小白菜", "背包客阿远", "城市漫游者")

    /** Logged in as [phone] (then [saved] runs), the 笔记 tab: checks that 全部 lists the roles, then chooses [role]. */
    private fun openRole(phone: String, role: String, saved: () -> Unit = {}): Pair<MainActivity, View> {
        val main = openMain()
        logIn(phone)
        // The hook runs after login, so UserStore.getUserIdString gives the logged-in id, and
        // before the tab loads, so a seeded row is shown.
        saved()
        val tab = main.showTab<UserRoleFragment>(1)
        // Waiting on either outcome lets a failed load end the wait; the next assertion then fails
        // with the visible texts as its message.
        idleUntil { visibleTexts(tab).containsAll(roles) || findText(tab, "暂无数据，点击重试") != null }
        assertTrue(visibleTexts(tab).toString(), visibleTexts(tab).containsAll(roles))
        tap(tab, role)
        assertEquals(role, tab.findViewById<TextView>(R.id.tv_title).text.toString())
        return main to tab
    }

    /** J5: 全部 lists the roles; a chosen role's page lists its saved content, which long-press → 确定 deletes. */
    @Test
    fun allListsTheRolesAndTheRolePageDeletesASavedContent() {
        val (_, page) = openRole("13700000051", "背包客阿远") {
            // pId, childId and userId are the same keys queryRoleContents filters by after the
            // delete.
            DatabaseProvider.dao.insertRoleContent(RoleContentInfo().apply {
                pId = "3"; childId = "105"; userId = UserStore.getUserIdString(); title = "洱海骑行一日"; content = "租电动车环洱海"
            })
        }
        // Walks up from the title text to the ancestor that is a direct child of the RecyclerView,
        // the row that takes the long-press.
        val row = generateSequence<View>(checkNotNull(findText(page, "洱海骑行一日"))) { it.parent as? View }.first { it.parent is RecyclerView }
        row.performLongClick()
        shadowOf(Looper.getMainLooper()).idle()
        tap(ShadowDialog.getLatestDialog().window!!.decorView, "确定")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(null, findText(page, "洱海骑行一日"))
        // The row must be gone from the database as well as from the screen.
        assertTrue(DatabaseProvider.dao.queryRoleContents("3", "105", UserStore.getUserIdString()).isEmpty())
    }

    /** J6: the role page's + opens the note creator: keywords → titles, a picked title → its body, saved → listed on the role page. */
    @Test
    fun roleNoteFromKeywordsToTitleToBodyIsSavedToTheRolePage() {
        val (main, page) = openRole("13700000061", "成分党小鹿")
        page.findViewById<View>(R.id.iv_add_content).performClick()
        val create = Robolectric.buildActivity(AiCreateActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val screen = create.window.decorView
        val inputs = create.findViewById<ViewGroup>(R.id.ll_add)
        // The click is repeated on each pass of the wait until the input rows exist, since a first
        // click can come before the screen is ready.
        idleUntil { create.findViewById<View>(R.id.tv_title).performClick(); inputs.childCount > 0 } // the empty title opens the inputs
        val fields = (0 until inputs.childCount).map { inputs.getChildAt(it).findViewById<EditText>(R.id.et_content) }
        tap(screen, "AI生成")
        // The toast text is the empty required field's label, and no result list is shown.
        assertEquals("产品/成分", latestToast()) // the required field is empty: refused
        assertFalse(create.findViewById<View>(R.id.rc_result).isShown)

        fields[0].setText("烟酰胺精华")
        fields[1].setText("油皮")
        tap(screen, "AI生成")
        val result = create.findViewById<RecyclerView>(R.id.rc_result)
        idleUntil { result.isShown && result.childCount > 0 }
        val titles = visibleTexts(result)
        assertEquals(5, titles.size)
        // All five titles hold one of the keywords, and at least one holds the second keyword.
        assertTrue(titles.toString(), titles.all { "烟酰胺精华" in it || "油皮" in it } && titles.any { "油皮" in it })
        tap(result, titles[1])
        tap(screen, "确定标题并生成正文")
        val body = create.findViewById<EditText>(R.id.tv_content)
        idleUntil { body.text.isNotEmpty() }
        assertEquals(titles[1], create.findViewById<EditText>(R.id.tv_title).text.toString())
        // The body quotes the chosen title and carries the first keyword as a hashtag.
        assertTrue(body.text.toString(), body.text.contains("「${titles[1]}」") && body.text.contains("#烟酰胺精华"))

        create.findViewById<View>(R.id.iv_ok).performClick()
        // Saving finishes the creator at once.
        assertTrue(create.isFinishing)
        // The role page's 我的笔记 section must list the saved title.
        tap(page, "我的笔记")
        assertNotNull(findText(page, titles[1]))
    }
}
