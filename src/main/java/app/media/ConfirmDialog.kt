/*
 * Shows a two-button dialog. onCreate copies the title, message and button labels from the
 * constructor into the layout's views. Each button click goes through a companion handler to the
 * optional DialogCallback, which then decides whether the dialog closes.
 */
package app.media

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.TextView
import app.media.DialogUtils.DialogCallback
import app.ui.dialog.BaseDialog
import com.umeng.umzid.R

/**
 * 确定对话框
 *
 *
 * 包含标题、内容、取消和确定按钮。
 */
class ConfirmDialog(
    private val title: String,
    private val content: String,
    private val cancel: String,
    private val callback: DialogUtils.DialogCallback?,
    private val ok: String,
    context: Context
) : BaseDialog(context, R.style.DefDialogStyle) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_confirm)

        findViewById<TextView?>(R.id.tv_title)?.apply {
            text = title
        }

        findViewById<TextView?>(R.id.tv_content)?.apply {
            text = content
        }

        findViewById<TextView?>(R.id.tv_cancel)?.apply {
            text = cancel
            // Passes null as extra. The callback's default onCancelBtn dismisses the dialog, so an
            // override that skips that default leaves it open.
            setOnClickListener { onCancelClick(callback, this@ConfirmDialog, it) }
        }

        findViewById<TextView?>(R.id.tv_ok)?.apply {
            text = ok
            setOnClickListener { onOkClick(callback, this@ConfirmDialog, it) }
        }
    }

    companion object {
        private fun onCancelClick(callback: DialogUtils.DialogCallback?, dialog: ConfirmDialog, v: View?) {
            callback?.onCancelBtn(dialog, null)
        }

        private fun onOkClick(callback: DialogCallback?, dialog: ConfirmDialog, v: View?) {
            // Only the dialog is passed, so inputText and extra take their null defaults. Nothing
            // here dismisses the dialog; closing it is left to the callback.
            callback?.onOk(dialog)
        }
    }
}
