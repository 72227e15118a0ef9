package app.common

object DefaultLoaderHolder {

    /**
     * This is a single shared instance, created when the holder is first accessed.
     */
    val loader: c.c.a.e_2 = c.c.a.e_2()
}
