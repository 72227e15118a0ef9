package app.cache

import app.core.AppManager
import app.common.ToastUtil

class ClearCacheTask(private val key : String)  : () -> Unit {
    /**
     * Runs by showing the key string as a toast; nothing is cleared here.
     */
    override fun invoke( ) {
        ToastUtil.showShort(
            AppManager.context,key)
    }
}
