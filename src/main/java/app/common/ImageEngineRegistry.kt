/*
 * Holds the app-wide ImageEngine; it must be assigned before any ImageView load extension runs.
 */
package app.common

object ImageEngineRegistry {

    lateinit var loader: ImageEngine
}
