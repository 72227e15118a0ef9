package com.renlevex.app

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import app.manager.ConfigManager
import app.media.PrivacyPolicy
import com.google.android.material.tabs.TabLayout
import com.renlevex.app.activities.main.MainActivity
import com.renlevex.app.activities.main.fragments.HomeFragment
import com.renlevex.app.activities.welcome.WelcomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/**
 * The app's start, as a user opens it from the launcher; also the README's start command, which
 * prints what the main screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    private val app = RuntimeEnvironment.getApplication()

    /** Opens the launcher activity and follows it to the main screen after its 3 s. */
    private fun openFromLauncher(): MainActivity {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val welcomeClass = Class.forName(launch.component!!.className) as Class<Activity>
        val welcome = Robolectric.buildActivity(welcomeClass, launch).setup().get()
        idleUntil { ConfigManager.findConfig("key_warn_words") != null }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertTrue(welcome.isFinishing)
        val next: Intent = shadowOf(welcome).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return main
    }

    @Test
    fun firstRunAsksConsentAndHintsOnceThenShowsTheTabs() {
        Backend.server
        // first run: the privacy dialog; 退出 closes the app and stores nothing
        var main = openFromLauncher()
        assertNotNull(findText(main.window.decorView, "同意"))
        findText(main.window.decorView, "退出")!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(main.isFinishing)
        assertFalse(PrivacyPolicy.isPrivacyAccepted(app))

        // asked again; 同意 stores consent and shows the AI hint
        main = openFromLauncher()
        findText(main.window.decorView, "同意")!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(PrivacyPolicy.isPrivacyAccepted(app))
        val hint = ShadowDialog.getLatestDialog()
        assertTrue(hint.isShowing)
        assertTrue(visibleTexts(hint.window!!.decorView).contains("重要提示"))
        hint.findViewById<TextView>(R.id.tv_ok).performClick()
        assertFalse(main.isFinishing)

        val tabs = main.findViewById<TabLayout>(R.id.tabView)
        val titles = (0 until tabs.tabCount).map {
            tabs.getTabAt(it)!!.customView!!.findViewById<TextView>(R.id.tabText).text.toString()
        }
        assertEquals(listOf("首页", "笔记", "我的"), titles)
        assertEquals(0, main.findViewById<ViewPager2>(R.id.viewPager).currentItem)
        val home = main.supportFragmentManager.fragments.first { it is HomeFragment }.requireView()
        println("Main screen, tab ${titles[0]} of ${titles.joinToString(" | ")}:\n  " + visibleTexts(home).joinToString("\n  "))

        // later launches: no privacy dialog and no hint
        val dialogsBefore = ShadowDialog.getShownDialogs().size
        val again = openFromLauncher()
        assertNull(findText(again.window.decorView, "同意"))
        assertEquals(dialogsBefore, ShadowDialog.getShownDialogs().size)
        assertFalse(again.isFinishing)

        // a launch while the app already runs (not the task's root) closes at once and opens nothing
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val extra = Robolectric.buildActivity(WelcomeActivity::class.java, launch)
        shadowOf(extra.get()).setIsTaskRoot(false)
        extra.setup()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        assertTrue(extra.get().isFinishing)
        assertNull(shadowOf(extra.get()).nextStartedActivity)
    }
}
