package app.chat.recorder

import java.util.Locale

object TimeFormatter {

    /**
     * Milliseconds as minutes and seconds, e.g. 65_000 gives "01:05". Minutes go past 59, and a
     * negative time counts as 0.
     */
    fun format(millis: Long): String {
        val seconds = millis.coerceAtLeast(0) / 1000
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60)
    }
}
