package app.common

import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.selladex.lib_base.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CommonTest {

    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun toastShowsItsLayoutAndNothingForEmptyText() {
        assertNull(ToastUtil.showToast(context, ""))
        ToastUtil.showShort(context, null)
        assertEquals(0, ShadowToast.shownToastCount())

        val toast = ToastUtil.showToast(context, "已保存")!!
        assertEquals(toast, ShadowToast.getLatestToast())
        assertEquals("已保存", toast.view!!.findViewById<TextView>(R.id.tvMsg).text.toString())
    }

    @Test
    fun preferencesKeepValuesAcrossInstancesAndIgnoreOtherTypes() {
        val prefs = Preferences(context)
        prefs.put("flag", true)
        prefs.put("name", "abc")
        prefs.put("name", null)
        prefs.put("name", listOf(1))

        val again = Preferences(context)
        assertTrue(again.getBoolean("flag", false))
        assertEquals("abc", again.getString("name"))
        assertEquals("", again.getString("missing"))

        again.remove("flag")
        assertFalse(Preferences(context).getBoolean("flag", false))
        // a named store is separate from the default one
        assertEquals("", Preferences.create(context, "other").getString("name"))
    }
}
