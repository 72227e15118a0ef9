package app.cache

import app.core.AppManager
import app.common.ToastUtil

class ShowToastTask(private val message : String)  : () -> Unit {
    /**
     * Shows the message as a toast.
     */
    override fun invoke( ) {
        ToastUtil.showShort(
            AppManager.context,message)
    }
}
