package app.common

object LoggerRegistry {

    /**
     * This must be assigned before any ImageView load extension runs, or reading it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var loader: ImageLoader2
}
