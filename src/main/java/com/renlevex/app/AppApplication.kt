/*
 * Application subclass that registers itself with AppManager after base setup.
 */
package com.renlevex.app

import app.core.AppManager
import com.selladex.lib_base.base.BaseApplication

class AppApplication: BaseApplication() {

    override fun onCreate() {
        super.onCreate()
        AppManager.attachApplication(this)
    }

}
