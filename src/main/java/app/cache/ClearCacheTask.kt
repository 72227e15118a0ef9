package app.cache

import app.core.AppGlobalConfig
import base.util.ToastUtil

class ClearCacheTask(private val key : String)  : () -> Unit {
    /**
     * Runs by showing the key string as a toast; nothing is cleared here.
     */
    override fun invoke( ) {
        ToastUtil.show(
            AppGlobalConfig.getAppContext(),key)
    }
}
