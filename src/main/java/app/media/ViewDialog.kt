/*
 * Shows a dialog whose content is a ready-made View passed in by the caller and set in onCreate.
 */
package app.media

import android.app.Activity
import android.os.Bundle
import android.view.View
import app.ui.dialog.BaseDialog

/**
 * 视图对话框
 *
 *
 * 显示视图。
 */
class ViewDialog(
    private val view: View,
    activity: Activity
) : BaseDialog(activity) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(view)
    }
}
