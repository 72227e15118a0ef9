/*
 * Holds one matched string with its start and end index. Only the indices are public; the string
 * appears only in toString.
 */
package app.media

class MatchInfo(
    /** 匹配到的字符串 */
    private val str: String,
    /** 起始索引 */
    val startIndex: Int,
    /** 结束索引 */
    val endIndex: Int
) {
    override fun toString(): String {
        return "MatchInfo(str='$str', startIndex=$startIndex, endIndex=$endIndex)"
    }
}
