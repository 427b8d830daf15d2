package net.belteria.common.logger

/**
 * A destination of log messages. Loggers call it only for messages at [level] or above, already
 * formatted.
 */
interface Appender {
    /**
     * The lowest level passed on; LoggerImpl compares message levels against it with >=.
     */
    val level: LoggingLevel

    fun trace(msg: Any?)
    fun debug(msg: Any?)
    fun info(msg: Any?)
    fun warn(msg: Any?)
    fun error(msg: Any?)
}
