package com.selladex.lib_base.base

import android.app.Application
import com.kongzue.dialogx.DialogX
import com.blankj.utilcode.util.Utils
import com.jeremyliao.liveeventbus.LiveEventBus
import com.tencent.mmkv.MMKV

/**
 * MMKV is set up first so storage is ready before anything else in startup reads it.
 */
open class BaseApplication : Application() {


    fun initLiveEventBus(){
        // autoClear drops event data once no observers remain; always-active observers get events
        // even while the owner is in the background.
        LiveEventBus.config()
            .autoClear(true)
            .lifecycleObserverAlwaysActive(true)
    }

    override fun onCreate() {
        super.onCreate()
        MMKV.initialize(this)
        // utilcode is started by its file provider when Android creates it; starting it here too
        // makes it ready on hosts that create providers lazily.
        Utils.init(this)
        initLiveEventBus()
        DialogX.init(this)
    }

}
