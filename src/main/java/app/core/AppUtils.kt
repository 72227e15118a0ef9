package app.core

import app.common.thread.ThreadUtils
import app.common.util.ToastUtil

val context get() = AppManager.context

/**
 * Runs on ThreadUtils and swallows any exception, so a failed toast never reaches the caller.
 */
fun showToast(msg:String?) {
    ThreadUtils.execute {
        try {
            ToastUtil.show(context, msg)
        }catch (e:Exception) {
            e.printStackTrace()
        }
    }
}
