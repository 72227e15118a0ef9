package app.common

import com.google.gson.Gson

object GsonUtil {

    /**
     * Returns the instance held by DefaultLoaderHolder rather than creating a new one on each
     * access.
     */
    val loader: Gson
        get() = DefaultLoaderHolder.loader
}
