package app.common

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DateFormatUtil {

    fun format(date: Date, pattern: String): String = SimpleDateFormat(pattern, Locale.CHINA).format(date)

    fun formatDate(time: Long): String = format(Date(time), "yyyy-MM-dd HH:mm")
}
