package app.common

object GsonUtil {

    /**
     * Returns the instance held by DefaultLoaderHolder rather than creating a new one on each
     * access.
     */
    val loader: c.c.a.e_2
        get() = DefaultLoaderHolder.loader
}
