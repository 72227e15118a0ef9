/*
 * Gates log output behind a flag that starts off; each method forwards to LogWrapper only after
 * setEnabled(true) has been called.
 */
package app.logging

object DebugLog {

    private val logger = LogWrapper()
    private var enabled = false

    fun isEnabled(): Boolean = enabled

    /**
     * JvmOverloads lets Java callers pass only the message and use the default tag.
     */
    @JvmOverloads
    fun debug(tag: String = "MyDebug-LogX", s: String?) {
        if (isEnabled()) {
            logger.debug(tag, s)
        }
    }

    fun error(tag: String, s: String?) {
        if (isEnabled()) {
            logger.error(tag, s)
        }
    }

    fun errorWithTrace(tag: String, s: String?, tr: Throwable?) {
        if (isEnabled()) {
            logger.errorWithTrace(tag, s, tr)
        }
    }

    fun info(tag: String, s: String?) {
        if (isEnabled()) {
            logger.info(tag, s)
        }
    }

    fun setEnabled(value: Boolean) {
        enabled = value
    }
}
