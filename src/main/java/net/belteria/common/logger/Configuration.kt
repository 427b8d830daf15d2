package net.belteria.common.logger

import java.util.concurrent.CopyOnWriteArrayList

/**
 * The appenders every logger of the process writes to. It starts empty, so messages are dropped
 * until an appender is added.
 */
object Configuration {

    /**
     * Copy-on-write, so loggers iterate without locking while appenders are added or removed on
     * other threads.
     */
    val appenders = CopyOnWriteArrayList<Appender>()

    /** Adds the appender once: adding it again while it is registered changes nothing. */
    fun addAppender(appender: Appender) {
        appenders.addIfAbsent(appender)
    }

    /** Removes the appender; other appenders stay. */
    fun removeAppender(appender: Appender) {
        appenders.remove(appender)
    }
}
