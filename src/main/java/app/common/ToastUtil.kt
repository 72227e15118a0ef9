/*
 * Shows toasts built from a custom layout centered vertically on screen. showShort and
 * showWithDuration drop empty text and then call showToast. showToast inflates the layout, sets
 * the text and an optional size, and shows the toast through the application context.
 */
package app.common

import android.content.Context
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.TextView
import android.widget.Toast
import com.selladex.lib_base.R

object ToastUtil {

    /**
     * Returns null and shows nothing for null or empty text, or if inflating or showing throws.
     */
    @JvmOverloads
    fun showToast(context: Context, s: String?, duration: Int = Toast.LENGTH_SHORT, textSize: Float = -1.0f): Toast? {
        try {
            // The layout is inflated before the empty-text check, so even a call that shows
            // nothing inflates a view.
            val contentView = LayoutInflater.from(context.applicationContext).inflate(R.layout.custom_toast_layout, null)
            val tvMsg = contentView.findViewById<TextView>(R.id.tvMsg)
            if (s == null || s.isEmpty()) {
                return null
            }
            // A non-positive textSize, such as the default -1, keeps the layout's own size; a
            // positive value is applied in dp.
            if (textSize > 0.0f && tvMsg != null) {
                tvMsg.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize)
            }
            if (tvMsg != null) {
                tvMsg.text = s
            }
            val toast = Toast(context.applicationContext)
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0)
            toast.duration = duration
            // Replacing the standard toast view with the inflated layout means the text shown is
            // whatever was set on tvMsg.
            toast.view = contentView
            toast.show()
            return toast
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }

    fun showShort(context: Context, s: String?) {
        if (TextUtils.isEmpty(s)) return
        showWithDuration(context, s, Toast.LENGTH_SHORT)
    }

    fun showWithDuration(context: Context, s: String?, duration: Int) {
        if (TextUtils.isEmpty(s)) return
        showToast(context, s, duration)
    }
}
