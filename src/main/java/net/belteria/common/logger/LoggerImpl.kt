/*
 * Each public method fixes a level, an optional tag and throwable, and the appender method to
 * call, then hands them to log. log reads the current appenders of Configuration on every call, so
 * appenders added later apply at once. The message lambda runs at most once per call, and not at
 * all when no appender admits the level.
 */
package net.belteria.common.logger

/**
 * Formats each message as "[name] tag: message", followed by the stack trace of a throwable, and
 * hands it to every appender of [Configuration] whose level admits it.
 */
class LoggerImpl(private val name: String) : Logger {

    /**
     * Each lambda sends the finished text to the appender method of its level, so log itself does
     * not depend on the level it serves.
     */
    private val trace: (Appender, Any?) -> Unit = { appender, msg -> appender.trace(msg) }
    private val debug: (Appender, Any?) -> Unit = { appender, msg -> appender.debug(msg) }
    private val info: (Appender, Any?) -> Unit = { appender, msg -> appender.info(msg) }
    private val error: (Appender, Any?) -> Unit = { appender, msg -> appender.error(msg) }

    private fun log(
        level: LoggingLevel,
        tag: String?,
        t: Throwable?,
        msg: () -> Any?,
        dispatch: (Appender, Any?) -> Unit
    ) {
        // Levels compare by declaration order: an appender at INFO takes INFO, WARN and ERROR, so
        // a DEBUG message leaves this list empty.
        val appenders = Configuration.appenders.filter { level >= it.level }
        // Returning before msg() is called keeps a costly message from being built when nothing
        // would record it.
        if (appenders.isEmpty()) return
        val text = buildString {
            append("[").append(name).append("] ")
            if (tag != null) append(tag).append(": ")
            append(msg())
            if (t != null) append("\n ").append(t.stackTraceToString())
        }
        // Every admitted appender gets the same string, built once above.
        appenders.forEach { dispatch(it, text) }
    }

    override fun trace(msg: () -> Any?) = log(LoggingLevel.TRACE, null, null, msg, trace)
    override fun trace(tag: String, msg: () -> Any?) = log(LoggingLevel.TRACE, tag, null, msg, trace)

    override fun debug(msg: () -> Any?) = log(LoggingLevel.DEBUG, null, null, msg, debug)
    override fun debug(tag: String, msg: () -> Any?) = log(LoggingLevel.DEBUG, tag, null, msg, debug)
    override fun debug(t: Throwable, msg: () -> Any?) = log(LoggingLevel.DEBUG, null, t, msg, debug)

    override fun info(tag: String, msg: () -> Any?) = log(LoggingLevel.INFO, tag, null, msg, info)

    override fun warn(msg: () -> Any?) = log(LoggingLevel.WARN, null, null, msg, LoggerImplWarn3)
    override fun warn(tag: String, t: Throwable, msg: () -> Any?) = log(LoggingLevel.WARN, tag, t, msg, LoggerImplWarn4)

    override fun error(msg: () -> Any?) = log(LoggingLevel.ERROR, null, null, msg, error)
    override fun error(tag: String, msg: () -> Any?) = log(LoggingLevel.ERROR, tag, null, msg, error)
    override fun error(t: Throwable, msg: () -> Any?) = log(LoggingLevel.ERROR, null, t, msg, error)
    override fun error(tag: String, t: Throwable, msg: () -> Any?) = log(LoggingLevel.ERROR, tag, t, msg, error)
}
