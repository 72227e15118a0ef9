package app.media

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.widget.TextView
import com.blankj.utilcode.util.PermissionUtils
import com.umeng.umzid.R

/**
 * 权限申请工具封装类。
 * 统一管理权限提示弹窗与回调。
 */
object PermissionHelper {

    /** 存储权限列表（供 requestStoragePermission 使用） */
    private val PERMISSIONS = arrayOf(
        "android.permission.READ_EXTERNAL_STORAGE",
        "android.permission.WRITE_EXTERNAL_STORAGE"
    )

    /**
     * 申请指定权限，支持自定义提示文本。
     *
     * @param context  当前上下文（仅当为 Activity 时显示权限说明弹窗）
     * @param permissions 想要申请的权限列表。
     * @param title    申请权限弹出窗标题。
     * @param content  申请权限弹出窗内容。
     * @param callback 权限结果回调。
     */
    private fun requestPermissions(
        context: Context?,
        permissions: Array<String>,
        title: String?, content: String?,
        callback: PermissionCallback
    ) {
        // If the permissions are already held, this calls back right away and shows neither the
        // hint dialog nor a request.
        if (PermissionUtils.isGranted(*permissions)) {
            callback.onGranted()
            return
        }

        // This stays null when context is not an Activity, and the result handler then has nothing
        // to dismiss.
        var hintDialog: Dialog? = null

        // 1. 显示权限说明弹窗
        (context as? Activity)?.let { activity ->
            DialogUtils.showLayoutDialog(activity, R.layout.dialog_hint) { dialog ->
                hintDialog = dialog  // 保存引用，后续关闭时使用
                // title and content may be null; setting a null text on a TextView shows an empty
                // string.
                dialog.findViewById<TextView>(R.id.tv_title)?.apply { text = title }
                dialog.findViewById<TextView>(R.id.tv_content)?.apply { text = content }
            }
        }

        // 2. 发起权限请求
        PermissionUtils.permission(*permissions)
            .callback { allGranted, granted, deniedForever, denied ->
                onPermissionResult(hintDialog, callback, allGranted, granted, deniedForever, denied)
            }.request()
    }

    /**
     * 权限请求结果回调。
     *
     * @param dialog      权限说明弹窗的引用（用于关闭）。
     * @param callback    业务回调。
     * @param allGranted  是否全部授予。
     * @param granted     同意的权限列表。
     * @param deniedForever 永久拒绝的权限列表。
     * @param denied      拒绝的权限列表。
     */
    private fun onPermissionResult(
        dialog: Dialog?,
        callback: PermissionCallback,
        allGranted: Boolean,
        granted: List<String>,
        deniedForever: List<String>,
        denied: List<String>
    ) {
        // The hint dialog closes on every result, granted or not, before the business callback
        // runs.
        dialog?.dismiss()

        if (allGranted) {
            callback.onGranted()
        } else {
            // Temporary and permanent denial both lead here; the lists are not passed on, so
            // callers cannot tell them apart.
            callback.onDenied()
        }
    }

    /**
     * 申请存储权限。
     *
     * @param mContext 当前上下文。
     * @param call     权限结果回调。
     */
    fun requestStoragePermission(
        mContext: Context,
        call: PermissionCallback
    ) {
        requestPermissions(
            mContext, PERMISSIONS,
            "权限申请", "您在使用图片提取功能和保存图片时需要该权限",
            call
        )
    }

    /**
     * 权限申请结果回调接口。
     */
    interface PermissionCallback {
        /** 权限被授予 */
        fun onGranted()

        /** 权限被拒绝（可能是临时拒绝或永久拒绝） */
        fun onDenied()
    }
}
