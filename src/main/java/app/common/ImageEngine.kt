package app.common

import android.content.Context
import android.widget.ImageView

/**
 * The ImageView load extensions go through the implementation held in ImageEngineRegistry.
 */
interface ImageEngine {

    fun loadResource(mContext: Context, img: ImageView, resId: Int)

    fun loadUrl(mContext: Context, img: ImageView, path: String)
}
