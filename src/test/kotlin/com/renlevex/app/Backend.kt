package com.renlevex.app

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.manager.ConfigManager
import app.manager.UserStore
import com.google.android.material.tabs.TabLayout
import com.renlevex.app.activities.login.LoginActivity
import com.renlevex.app.activities.main.MainActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.backend.ApiServer
import java.time.Duration

/** The backend stand-in, on the port the build reserved and the app's base URL names. */
object Backend {
    /**
     * Started on first use and shared by every test in the JVM. If the api.port system property is
     * unset, the conversion throws.
     */
    val server: ApiServer by lazy { ApiServer(System.getProperty("api.port").toInt()).start() }
}

/** Runs the main looper until [done] holds, letting background requests to the stand-in finish. */
fun idleUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
    // The deadline is wall-clock time, while each round moves the main looper on by 50 ms of
    // virtual time.
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        // done() is checked before the deadline, so a condition that already holds never times
        // out, even with a zero timeout.
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        // The real-time pause lets worker threads finish network calls and post their results for
        // the next idle to run.
        Thread.sleep(20)
    }
}

/** The texts of the visible text views below [view], in layout order. */
fun visibleTexts(view: View): List<String> = when {
    // A hidden group hides its whole subtree, so nothing below it is listed.
    !view.isShown -> emptyList()
    // Blank texts are dropped, so an empty label adds no entry.
    view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
    view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
    else -> emptyList()
}

/** Taps the shown text [text] below [root] where a user would: on its nearest ancestor that has a click listener. */
fun tap(root: View, text: String) {
    val shown = checkNotNull(findText(root, text)) { "no \"$text\" shown" }
    // The walk starts at the matched view itself. first() throws if no view up the chain has a
    // click listener.
    generateSequence<View>(shown) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
    // Runs the work the click posted before the caller checks the screen.
    shadowOf(Looper.getMainLooper()).idle()
}

/** The text of the latest toast, whether shown as plain text or in a toast view (utilcode's ToastUtils). */
fun latestToast(): String? {
    // Idles first so a toast posted by the last action has been shown.
    shadowOf(Looper.getMainLooper()).idle()
    val toast = ShadowToast.getLatestToast() ?: return null
    fun texts(v: View): List<CharSequence> =
        if (v is TextView) listOf(v.text) else (0 until ((v as? ViewGroup)?.childCount ?: 0)).flatMap { texts((v as ViewGroup).getChildAt(it)) }
    // A toast with a custom view has no plain text, so the texts of its text views are joined with
    // ", ".
    return ShadowToast.getTextOfLatestToast() ?: toast.view?.let { texts(it).joinToString() }
}

/**
 * First exact, shown match in depth-first layout order, or null. Partial or hidden matches are
 * skipped.
 */
fun findText(view: View, text: String): TextView? = when {
    view is TextView && view.text.toString() == text && view.isShown -> view
    view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findText(view.getChildAt(it), text) }
    else -> null
}

/** The main screen as a user first meets it: the configs fetched as the start screen does, 同意 on the privacy dialog, then the AI hint closed. */
fun openMain(): MainActivity {
    // Reading the lazy property starts the server before the configs are fetched.
    Backend.server
    ConfigManager.refreshConfigs()
    // The presence of key_warn_words is taken as the sign that the configs have arrived.
    idleUntil { ConfigManager.findConfig("key_warn_words") != null }
    val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    shadowOf(Looper.getMainLooper()).idle()
    // When no 同意 is shown, the dialog steps are skipped. After 同意, the latest dialog is the one
    // closed by tv_ok.
    findText(main.window.decorView, "同意")?.let {
        it.performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_ok).performClick()
    }
    shadowOf(Looper.getMainLooper()).idle()
    return main
}

/** Selects the main screen's tab [index] as a user does and returns the view of its page, a [T]. */
inline fun <reified T : Fragment> MainActivity.showTab(index: Int): View {
    // Throws if [index] is past the last tab.
    findViewById<TabLayout>(R.id.tabView).getTabAt(index)!!.select()
    shadowOf(Looper.getMainLooper()).idle()
    // Takes the first fragment of type T. requireView throws if that page has no view yet.
    return supportFragmentManager.fragments.first { it is T }.requireView()
}

/** Logs [phone] in through the login screen with the code the stand-in sent it. */
fun logIn(phone: String = "13800000001") {
    val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) // the code button's throttle
    login.findViewById<TextView>(R.id.etPhoneNum).text = phone
    login.findViewById<View>(R.id.tvGetCode).performClick()
    // Logs in with whatever code the server issued for this number.
    idleUntil { Backend.server.lastSmsCode(phone) != null }
    login.findViewById<TextView>(R.id.etCode).text = Backend.server.lastSmsCode(phone)
    login.findViewById<CheckBox>(R.id.cbPrivacy).isChecked = true
    login.findViewById<View>(R.id.tvLogin).performClick()
    // Waits both for the stored user and for the login screen to close.
    idleUntil { UserStore.isLoggedIn() && login.isFinishing }
}
