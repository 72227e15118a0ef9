package app.core

import app.common.ToastUtil
import app.util.thread.runOnMain

val context get() = AppManager.context

/**
 * Runs on the main thread and swallows any exception, so a failed toast never reaches the caller.
 */
fun showToast(msg:String?) {
    runOnMain {
        try {
            ToastUtil.showShort(context, msg)
        }catch (e:Exception) {
            e.printStackTrace()
        }
    }
}
