package app.media

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.view.View
import app.manager.appPreferences

/**
 * Dialog
 */
object DialogUtils {

    /**
     * 显示 AI 使用提示对话框
     * @param activity Activity 上下文
     * @param isAdd true 表示只提示一次（以前已显示过则不显示，否则显示并记录）；false 表示不记录、直接显示
     */
    fun showAiHintDialog(activity: Activity, isAdd: Boolean = true) {
        // 只提示一次且以前已显示过，则不再显示
        if (isAdd && appPreferences.getBoolean("key_ai_hint_dialog", false)) {
            // The flag is read only when isAdd is true, so isAdd = false always shows the dialog
            // and never consults or changes the stored value.
            return
        }
        // 只提示一次时记录已显示
        if (isAdd) {
            // The flag is written before the dialog is shown, so if showing fails the hint still
            // counts as shown and will not appear again.
            appPreferences.put("key_ai_hint_dialog", true)
        }
        showSingleButtonDialog(
            activity,
            """
                感谢您选择并使用小黄鱼。为了保障您的权益和遵守相关法律法规，特别提醒您注意： 
                您在使用本软件时，保持审慎和理性的态度，必须确保您的行为符合法律法规和社会道德规范。我们严禁您利用本软件的功能从事任何违法、违规或侵犯他人权益的活动。
            """.trimIndent(),
            "重要提示", "确定",
            null
        )
    }

    /**
     * 输入对话框
     *
     * @param activity
     * @param hint    输入提示
     * @param content 输入内容
     * @param title
     * @param cancel
     * @param ok
     */
    fun showInputDialog(
        activity: Context,
        hint: String = "",
        content: String = "",
        title: String = "温馨提示",
        cancel: String = "取消",
        ok: String = "提交",
        callback: DialogCallback? = null
    ): Dialog {
        // InputDialog takes content before hint, unlike this function's parameter order; keep the
        // argument order matching the constructor.
        val dialog: Dialog = InputDialog(title, content, hint, cancel, callback, ok, activity)
        dialog.show()
        return dialog
    }

    /**
     * 确认对话框
     *
     * @param activity
     * @param content
     * @param title
     * @param cancel
     * @param ok
     * @param callback
     */
    fun showConfirmDialog(
        activity: Context,
        content: String,
        title: String = "温馨提示",
        cancel: String = "取消",
        ok: String = "确定",
        callback: DialogCallback? = null
    ): Dialog {
        // Callers receive the dialog already shown; if callback is null, neither button does
        // anything, because dismissing is left to the callback.
        val dialog: Dialog =
            ConfirmDialog(title, content, cancel, callback, ok, activity)
        dialog.show()
        return dialog
    }

    /**
     * 显示布局
     *
     * @param activity
     * @param layoutId 布局ID
     * @param onViewed 绑定视图
     */
    fun showLayoutDialog(
        activity: Activity,
        layoutId: Int,
        onViewed: (Dialog) -> Unit
    ) {
        val dialog: Dialog = LayoutDialog(layoutId, onViewed, activity)
        // Cancelable on purpose, so back or an outside tap closes it without any callback; callers
        // must not rely on a close event.
        dialog.setCancelable(true)
        dialog.show()
    }

    /**
     * 单按钮对话框
     *
     * @param activity
     * @param content  消息内容。
     * @param title    标题
     * @param ok       确认
     * @param callback
     */
    fun showSingleButtonDialog(
        activity: Context, content: String?,
        title: String = "温馨提示",
        ok: String = "确定",
        callback: DialogCallback? = null
    ): Dialog? {
        // Null or empty content returns null with nothing shown, so callers must handle a null
        // Dialog.
        if (content == null || content.isEmpty()) return null
        // Exceptions from building or showing the dialog are printed and turned into a null result
        // instead of being thrown.
        return try {
            val dialog: Dialog =
                SingleButtonDialog(title, content, ok, callback, activity)
            dialog.show()
            dialog
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * 显示视图
     *
     * @param view
     * @return
     */
    fun showViewDialog(activity: Activity, view: View): Dialog {
        val dialog: Dialog = ViewDialog(view, activity)
        dialog.show()
        return dialog
    }

    /**
     * 显示VIP对话框（需要使用回调函数）
     *
     * @param mContext
     * @param content
     */
    fun showVipDialog(mContext: Context, content: String? = null, call: DialogCallback) {
        // Title and button labels are fixed here; only the message can be changed, and null falls
        // back to the default upgrade text.
        showConfirmDialog(
            mContext, if (content == null) "您的免费次数已使用完,升级VIP可随心用" else content, "升级权益", "放弃", "去升级", call
        )
    }

    /**
     * 弹窗回调接口
     */
    interface DialogCallback {
        /**
         * 用户点击确认按钮
         *
         * @param dialog 当前对话框实例
         * @param inputText 输入文本（非输入对话框时为 null）
         * @param extra 额外数据（可选）
         */
        fun onOk(dialog: Dialog? = null, inputText: String? = null, extra: Any? = null)

        /**
         * 用户点击取消按钮
         *
         * @param dialog 当前对话框实例
         * @param extra 额外数据（可选）
         */
        fun onCancelBtn(dialog: Dialog? = null, extra: Any? = null) {
            // The default cancel handling only dismisses; implementations that override it must
            // dismiss the dialog themselves.
            dialog?.dismiss()
        }
    }
}
