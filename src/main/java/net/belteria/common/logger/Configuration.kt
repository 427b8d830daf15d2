package net.belteria.common.logger

import java.util.concurrent.CopyOnWriteArrayList

/**
 * The appenders every logger of the process writes to. It starts empty, so messages are dropped
 * until an appender is added.
 */
object Configuration {

    val appenders: MutableList<Appender> = CopyOnWriteArrayList()

    fun addAppender(appender: Appender) {
        appenders.add(appender)
    }

    /** Removes one registration of the appender; other appenders stay. */
    fun removeAppender(appender: Appender) {
        appenders.remove(appender)
    }
}
