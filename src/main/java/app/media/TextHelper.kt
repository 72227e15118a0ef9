package app.media

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import app.manager.UserStore

object TextHelper {

    /**
     * Every occurrence of every word, in word order; an empty word matches nothing.
     */
    fun collectMatches(words: List<String>, text: String): List<MatchInfo> {
        val list = ArrayList<MatchInfo>()
        words.filter { it.isNotEmpty() }.forEach { word ->
            var index = text.indexOf(word)
            while (index >= 0) {
                list.add(MatchInfo(word, index, index + word.length))
                index = text.indexOf(word, index + word.length)
            }
        }
        return list
    }

    fun copyToClipboard(context: Context, text: CharSequence?) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("text", text ?: ""))
    }

    /**
     * Remaining free AI uses, e.g. "您当前剩余3次"; a negative count shows as 0.
     */
    fun getRemainingText(): String = "您当前剩余${UserStore.getAiChatCount().coerceAtLeast(0)}次"

    fun formatRemainingText(): String = getRemainingText()
}
