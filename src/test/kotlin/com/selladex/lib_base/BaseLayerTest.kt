/*
 * Robolectric tests of the base library: title-bar back handling in BaseActivity, EmptyActivity's
 * view-model-bound button, and RecyclerViewWrap with SimpleBaseAdapter switching between rows and
 * an empty view. BlockingBackActivity is a bare BaseActivity whose interceptBack returns true, so
 * the test can check that neither the back tap nor the back key finishes it.
 */
package com.selladex.lib_base

import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import com.hjq.bar.TitleBar
import com.selladex.lib_base.base.BaseActivity
import com.selladex.lib_base.empty.EmptyActivity
import com.selladex.lib_base.widgets.recycler.BaseViewHolder
import com.selladex.lib_base.widgets.recycler.RecyclerViewWrap
import com.selladex.lib_base.widgets.recycler.SimpleBaseAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BaseLayerTest {

    class BlockingBackActivity : BaseActivity() {
        override fun getLayoutId() = R.layout.activity_empty
        override fun initView() {}
        override fun interceptBack() = true
    }

    /**
     * Taps the TitleBar's first child, taken here as its back button.
     */
    private fun clickBack(activity: BaseActivity) {
        (activity.findViewById<TitleBar>(R.id.titleBar).getChildAt(0)).performClick()
    }

    @Test
    fun titleBarBackFinishesUnlessIntercepted() {
        val empty = Robolectric.buildActivity(EmptyActivity::class.java).setup().get()
        clickBack(empty)
        assertTrue(empty.isFinishing)

        val blocking = Robolectric.buildActivity(BlockingBackActivity::class.java).setup().get()
        clickBack(blocking)
        // onKeyDown returning true means the back key was consumed instead of finishing the
        // activity.
        assertTrue(blocking.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        assertFalse(blocking.isFinishing)
    }

    @Test
    fun emptyActivityButtonUpdatesFromItsViewModel() {
        val empty = Robolectric.buildActivity(EmptyActivity::class.java).setup().get()
        val button = empty.findViewById<TextView>(R.id.bt_btn)
        assertEquals("我是默认值", button.text.toString())
        button.performClick()
        assertEquals("我是新值", button.text.toString())
    }

    @Test
    fun recyclerViewWrapBindsRowsAndShowsEmptyView() {
        val activity = Robolectric.buildActivity(EmptyActivity::class.java).setup().get()
        val wrap = RecyclerViewWrap(activity, null)
        activity.setContentView(wrap)
        val rows = arrayListOf("a", "b")
        val clicked = ArrayList<String>()
        wrap.recyclerView.layoutManager = LinearLayoutManager(activity)
        wrap.recyclerView.adapter = SimpleBaseAdapter(activity, R.layout.item_country, rows,
            object : SimpleBaseAdapter.AdapterListener<String> {
                // Registering the row's itemView is what routes its clicks to onClick.
                override fun onViewCreated(holder: BaseViewHolder<String>) = holder.setClickListener(holder.itemView)
                override fun onBind(holder: BaseViewHolder<String>, data: String, position: Int) {
                    holder.findView<TextView>(R.id.tv_name)?.text = "row $data"
                }
                override fun onClick(holder: BaseViewHolder<String>, data: String, view: View) {
                    clicked.add(data)
                }
            })
        wrap.setEmptyView(R.layout.dialog_loading, null)
        wrap.refresh()
        // The raw 1000s carry no mode bits, so both are UNSPECIFIED specs of size 1000.
        wrap.measure(1000, 1000); wrap.layout(0, 0, 1000, 1000)
        // Runs the work posted on the main looper so the RecyclerView creates and binds its rows.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, wrap.recyclerView.visibility)
        val first = wrap.recyclerView.getChildAt(0)
        assertEquals("row a", first.findViewById<TextView>(R.id.tv_name).text.toString())
        first.performClick()
        assertEquals(listOf("a"), clicked)

        // Clears the list handed to the adapter and refreshes. With no rows, the wrapper hides the
        // RecyclerView and shows fl_empty instead.
        rows.clear()
        wrap.refresh()
        assertEquals(View.GONE, wrap.recyclerView.visibility)
        val empty = wrap.findViewById<ViewGroup>(R.id.fl_empty)
        assertEquals(View.VISIBLE, empty.visibility)
        // fl_empty holds exactly one child, the layout given to setEmptyView.
        assertEquals(1, empty.childCount)
    }
}
