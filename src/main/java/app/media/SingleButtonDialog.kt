/*
 * Shows a one-button message dialog that reuses the confirm layout with the cancel view hidden.
 * The ok click is handled by a companion function that dismisses the dialog before calling the
 * optional callback, so the dialog closes even when no callback is given.
 */
package app.media

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.TextView
import app.media.DialogUtils.DialogCallback
import app.ui.dialog.BaseDialog
import com.umeng.umzid.R

class SingleButtonDialog (
    private val title: String,
    private val content: String,
    private val ok: String,
    private val callback: DialogUtils.DialogCallback?,
    context: Context
    ) : BaseDialog(context, R.style.SingleButtonDialogStyle) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_confirm)

        findViewById<TextView>(R.id.tv_title)?.apply {
            text = title
        }

        findViewById<TextView>(R.id.tv_content)?.apply {
            text = content
        }

        findViewById<TextView>(R.id.tv_cancel)?.apply {
            // GONE rather than INVISIBLE, so the hidden button takes no space in the layout.
            visibility = View.GONE
        }

        findViewById<TextView>(R.id.tv_ok)?.apply {
            text = ok
            setOnClickListener { onOkClick(this@SingleButtonDialog, callback, it) }
        }
    }

    companion object{
        /**
         * 对话框确认点击
         *
         * @param dialog
         * @param v
         */
        private fun onOkClick(dialog: SingleButtonDialog, callback: DialogCallback?, v: View?){
            dialog.dismiss()
            // inputText and extra are null because this dialog has no input field.
            callback?.onOk(dialog, null, null)
        }

    }
}
