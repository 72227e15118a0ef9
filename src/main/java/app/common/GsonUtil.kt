package app.common

import com.google.gson.Gson

object GsonUtil {

    /**
     * Returns the instance held by GsonHolder rather than creating a new one on each
     * access.
     */
    val gson: Gson
        get() = GsonHolder.gson
}
