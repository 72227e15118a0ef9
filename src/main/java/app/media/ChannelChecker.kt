/*
 * Compares a fixed channel string with the OPPO channel name, ignoring case.
 */
package app.media

object ChannelChecker {
    /**
     * 判断当前渠道是否为 OPPO 渠道。
     */
    fun isOppoChannel(): Boolean {
        val ch = "c_all"
        return "c_oppo".equals(ch, ignoreCase = true)
    }
}
