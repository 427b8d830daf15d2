package net.belteria.common.logger

/**
 * Logs lazily: a message lambda runs only when some appender takes its level. Each level takes the
 * forms its callers use: a message alone, with a tag, with a throwable, or with both.
 */
interface Logger {
    fun trace(msg: () -> Any?)
    fun trace(tag: String, msg: () -> Any?)

    fun debug(msg: () -> Any?)
    fun debug(tag: String, msg: () -> Any?)
    /**
     * Only DEBUG and ERROR take a throwable without a tag.
     */
    fun debug(t: Throwable, msg: () -> Any?)

    /**
     * INFO has only the tagged form; WARN has only the bare form and the form with both tag and
     * throwable.
     */
    fun info(tag: String, msg: () -> Any?)

    fun warn(msg: () -> Any?)
    fun warn(tag: String, t: Throwable, msg: () -> Any?)

    fun error(msg: () -> Any?)
    fun error(tag: String, msg: () -> Any?)
    fun error(t: Throwable, msg: () -> Any?)
    fun error(tag: String, t: Throwable, msg: () -> Any?)
}
