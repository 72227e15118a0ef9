/*
 * Adds ImageView loading extensions. loadResource and loadUrl hand the view's own context to the
 * engine stored in ImageEngineRegistry. loadWithOptions bypasses that engine and drives Glide
 * directly, with options built from its arguments.
 */
package app.common

import android.annotation.SuppressLint
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions

/**
 * Throws if ImageEngineRegistry.loader has not been set yet.
 */
fun getLoader(): ImageEngine = ImageEngineRegistry.loader

fun ImageView.loadResource(resId: Int) {
    getLoader().loadResource(context, this, resId)
}

fun ImageView.loadUrl(path: String) {
    getLoader().loadUrl(context, this, path)
}

/**
 * JvmOverloads gives Java callers overloads for the trailing defaults; the default values of 0 and
 * -1 switch their options off.
 */
@SuppressLint("CheckResult")
@JvmOverloads
fun ImageView.loadWithOptions(
    path: String,
    radius: Int = 0,
    placeholder: Int = -1,
    size: Int = -1,
    extra: Int = -1,
) {
    val requestOptions = RequestOptions()
        .dontAnimate()
        .run {
            // A positive resource id is used as the error and fallback image only; nothing is
            // shown while the load is in progress.
            if (placeholder > 0) {
                error(placeholder).fallback(placeholder)
            } else {
                this
            }
        }
        .run {
            if (radius > 0) {
                // A positive radius crops first and then rounds, so the corners are cut from the
                // already cropped image; otherwise only a center crop is applied.
                transform(MultiTransformation(CenterCrop(), RoundedCorners(radius)))
            } else {
                centerCrop()
            }
        }
        .run {
            if (size > 0) {
                // A positive size requests a square target of that many pixels on each side; for
                // example 120 gives 120x120.
                override(size, size)
            } else {
                this
            }
        }
        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)

    Glide.with(context)
        .load(path)
        .apply(requestOptions)
        .into(this)
}
