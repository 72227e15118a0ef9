/*
 * Shows a dialog with a title, a content field preset with text and a hint, and cancel and ok
 * buttons. onCreate binds the constructor values to the layout and wires both buttons to companion
 * handlers. The ok handler reads the field when the button is clicked, so the callback receives
 * the field's text at that moment, not the initial content.
 */
package app.media

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.TextView
import app.media.DialogUtils.DialogCallback
import app.ui.dialog.BaseDialog
import com.umeng.umzid.R
import app.common.ToastUtil

/**
 * 输入对话框
 *
 *
 * 包含标题、内容、取消和确定按钮。
 */
class InputDialog(
    private val title: String,
    private val content: String,
    private val hint: String,
    private val cancel: String,
    private val callback: DialogUtils.DialogCallback?,
    private val ok: String,
    private val context: Context
) : BaseDialog(context, R.style.DefDialogStyle){

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_input)
        findViewById<TextView>(R.id.tv_title)?.apply{
            text = title
        }

        // Kept in a local so the ok listener can read the field's current text when the button is
        // clicked.
        val tvContent = findViewById<TextView>(R.id.tv_content)
        tvContent?.apply{
            text = content
            setHint(this@InputDialog.hint)
        }

        findViewById<TextView?>(R.id.tv_cancel)?.apply{
            text = cancel
            setOnClickListener{ onCancelClick(callback, this@InputDialog, it)}
        }

        findViewById<TextView?>(R.id.tv_ok)?.apply{
            text = ok
            setOnClickListener{ onOkClick(tvContent, context, callback, this@InputDialog, it)}
        }
    }

    companion object{
        /**
         * 取消点击事件
         * @param dialog 弹窗对象
         * @param v 点击的视图（取消按钮）
         */
        private fun onCancelClick(callback: DialogUtils.DialogCallback?, dialog: InputDialog, v: View?){
            // Passes null as extra; the callback's default onCancelBtn is what dismisses the
            // dialog.
            callback?.onCancelBtn(dialog, null)
        }

        /**
         * 确定点击事件
         * @param dialog 弹窗对象
         * @param v 点击的视图（确定按钮）
         */
        private fun onOkClick(tvContent: TextView?, context: Context, callback: DialogUtils.DialogCallback?, dialog: InputDialog, v: View?){
            // Trimmed so a field holding only spaces counts as empty; for example, "  abc " is
            // passed on as "abc".
            val content = tvContent?.text?.toString()?.trim()

            // On empty or null text, a toast is shown and the method returns. The callback is not
            // called and the dialog stays open.
            if (content.isNullOrEmpty()){
                ToastUtil.showShort(context, "请输入内容")
                return
            }
            callback?.onOk(dialog, content)
        }
    }
}
