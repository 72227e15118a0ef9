/*
 * Shows a dialog whose content comes from a layout ID. After setContentView, onViewed receives the
 * dialog so callers can find and bind its views.
 */
package app.media

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import com.umeng.umzid.R

/**
 * 布局对话框
 *
 *
 * 显示传入的布局。
 */
class LayoutDialog(
    private val layoutId: Int,
    private val onViewed: (Dialog) -> Unit,
    activity: Activity
) : Dialog(activity, R.style.DefDialogStyle) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(layoutId)
        onViewed.invoke(this)
    }
}
