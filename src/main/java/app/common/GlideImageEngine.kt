/*
 * Glide-backed ImageEngine that loads drawable resources and URL strings straight into an
 * ImageView, using Glide's default options.
 */
package app.common

import android.content.Context
import android.widget.ImageView
import com.bumptech.glide.Glide

class GlideImageEngine : ImageEngine {

    override fun loadResource(mContext: Context, img: ImageView, resId: Int) {
        // If the first load fails, Glide loads the same resource again with the memory cache
        // skipped.
        Glide.with(mContext)
            .load(resId)
            .error(Glide.with(mContext).load(resId).skipMemoryCache(true))
            .into(img)
    }

    override fun loadUrl(mContext: Context, img: ImageView, path: String) {
        Glide.with(mContext)
            .load(path)
            .into(img)
    }
}
