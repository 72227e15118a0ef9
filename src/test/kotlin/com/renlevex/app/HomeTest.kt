/*
 * Covers the notes list on the home tab. A guest tap on add opens LoginActivity; after logIn, the
 * editor opened from the tab saves a note that heads the list. Tapping the row edits that note in
 * place, and long-press with confirm deletes rows down to the empty view. editAndSave and
 * backToHome keep one order: build the editor from main's last started intent, save, idle, then
 * switch tabs so the home list reloads.
 */
package com.renlevex.app

import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.renlevex.app.activities.aitheme.template.EditTemplateActivity
import com.renlevex.app.activities.login.LoginActivity
import com.renlevex.app.activities.main.MainActivity
import com.renlevex.app.activities.main.fragments.HomeFragment
import com.renlevex.app.activities.main.fragments.MineFragment
import com.selladex.lib_base.widgets.recycler.RecyclerViewWrap
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class HomeTest {

    /** Opens the editor [main] started, types [content] and saves. */
    private fun editAndSave(main: MainActivity, content: String) {
        // Consumes the intent main started last, so the caller must have opened the editor just
        // before.
        val editor = Robolectric.buildActivity(EditTemplateActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        editor.findViewById<EditText>(R.id.tv_content).setText(content)
        editor.findViewById<View>(R.id.iv_ok).performClick()
        // Runs the save's posted work before leaving, so the reloaded list includes it.
        shadowOf(Looper.getMainLooper()).idle()
        backToHome(main)
    }

    /** Back on 首页 after another screen: the tab resumes (here through 我的) and reloads the notes. */
    private fun backToHome(main: MainActivity) {
        main.showTab<MineFragment>(2)
        main.showTab<HomeFragment>(0)
    }

    /**
     * Only children that are shown are kept, so hidden children are left out of row counts.
     */
    private fun rows(list: RecyclerView) = (0 until list.childCount).map { list.getChildAt(it) }.filter { it.isShown }

    /** J3: 首页 notes: the login gate, new note listed first, edited in place, long-press deletes down to the empty view. */
    @Test
    fun notesAreAddedEditedAndDeleted() {
        val main = openMain()
        val home = main.showTab<HomeFragment>(0)
        val loop = shadowOf(Looper.getMainLooper())
        loop.idleFor(Duration.ofSeconds(1))
        home.findViewById<View>(R.id.tv_add_history).performClick()
        // As a guest, add leads to LoginActivity instead of the editor.
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)

        logIn("13600000003")
        backToHome(main)
        home.findViewById<View>(R.id.tv_add_history).performClick()
        editAndSave(main, "周末去露营的清单")
        val wrap = home.findViewById<RecyclerViewWrap>(R.id.rv_history)
        val list = wrap.recyclerView!!
        assertEquals("周末去露营的清单", visibleTexts(rows(list).first()).first())
        // The count is taken after the first save so the edit can be shown not to add a row.
        val count = rows(list).size

        rows(list).first().performClick()
        editAndSave(main, "周末去露营的清单：帐篷、睡袋")
        assertEquals(count, rows(list).size)
        assertEquals("周末去露营的清单：帐篷、睡袋", visibleTexts(rows(list).first()).first())

        repeat(count) { // the note and the sample entry
            rows(list).first().performLongClick()
            ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_ok).performClick()
            // Idling lets the deletion and list refresh finish before the next first row is taken.
            loop.idle()
            assertEquals("删除成功", latestToast())
        }
        // After the last deletion the wrapper shows only its empty-state text.
        assertEquals(listOf("暂无笔记，点击刷新"), visibleTexts(wrap))
    }
}
