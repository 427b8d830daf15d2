package net.belteria.common.logger

/**
 * Levels in rising order: an appender takes the messages at its own level and above.
 */
enum class LoggingLevel {
    /**
     * Order matters: LoggerImpl compares levels by this declaration order.
     */
    TRACE, DEBUG, INFO, WARN, ERROR
}
