/*
 * Runs a block, printing and swallowing any Exception it throws.
 */
package app.util.thread

fun runSafely(call: () -> Unit) {
    try {
        call.invoke()
    } catch (e: Exception) {
        e.printStackTrace()
    }

}
