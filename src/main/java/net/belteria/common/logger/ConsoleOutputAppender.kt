package net.belteria.common.logger

/**
 * Writes every message to standard output, warnings and errors to standard error.
 */
object ConsoleOutputAppender : Appender {

    /**
     * TRACE is the lowest level, so every message reaches this appender.
     */
    override val level: LoggingLevel = LoggingLevel.TRACE

    override fun trace(msg: Any?) = println("TRACE $msg")
    override fun debug(msg: Any?) = println("DEBUG $msg")
    override fun info(msg: Any?) = println("INFO $msg")
    override fun warn(msg: Any?) = System.err.println("WARN $msg")
    override fun error(msg: Any?) = System.err.println("ERROR $msg")
}
