package app.common

import com.google.gson.Gson

object DefaultLoaderHolder {

    /**
     * This is a single shared instance, created when the holder is first accessed.
     */
    val loader: Gson = Gson()
}
