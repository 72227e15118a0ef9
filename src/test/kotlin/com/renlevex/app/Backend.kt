package com.renlevex.app

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Shadows.shadowOf
import stubs.backend.ApiServer
import java.time.Duration

/** The backend stand-in, on the port the build reserved and the app's base URL names. */
object Backend {
    val server: ApiServer by lazy { ApiServer(System.getProperty("api.port").toInt()).start() }
}

/** Runs the main looper until [done] holds, letting background requests to the stand-in finish. */
fun idleUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(20)
    }
}

/** The texts of the visible text views below [view], in layout order. */
fun visibleTexts(view: View): List<String> = when {
    !view.isShown -> emptyList()
    view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
    view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
    else -> emptyList()
}

fun findText(view: View, text: String): TextView? = when {
    view is TextView && view.text.toString() == text && view.isShown -> view
    view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findText(view.getChildAt(it), text) }
    else -> null
}
