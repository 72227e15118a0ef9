package app.media

import android.content.Context
import app.core.AppManager
import com.umeng.commonsdk.UMConfigure

/**
 * Starts Umeng statistics; called only after the user has agreed to the privacy policy.
 */
object UmengInitializer {
    private const val APP_KEY = "YOUR_UMENG_APP_KEY"

    fun initSdk(context: Context) {
        UMConfigure.init(context, APP_KEY, AppManager.channel, UMConfigure.DEVICE_TYPE_PHONE, "")
    }
}
