/*
 * Builds the push Controller and manages this module's logging: create wraps the Android context
 * and hands ControllerImpl the path from a DEBUG file appender added through LogFileHelper, while
 * the other two functions switch console output and list log file paths.
 */
package net.belteria.push

import android.content.Context
import net.belteria.common.logger.Configuration
import net.belteria.common.logger.ConsoleOutputAppender
import net.belteria.common.logger.LoggingLevel
import net.belteria.push.util.LogFileHelper

object ControllerFactory {
    /**
     * Creates the controller.
     *
     * @param baseurl The baseurl of the api.
     */
    fun create(
        baseurl: String,
        channel: String,
        ctx: Context
    ): Controller {
        val context = net.belteria.common.util.Context(ctx)
        // Each call adds a DEBUG appender through a new LogFileHelper, and the path it returns
        // becomes the controller's logFilePath.
        return ControllerImpl(
            baseurl = baseurl,
            channel = channel,
            context = context,
            logFilePath = LogFileHelper(context).addAppender(LoggingLevel.DEBUG).path()
        )
    }

    fun setConsoleLoggingEnabled(value: Boolean) {
        if (value) {
            Configuration.addAppender(ConsoleOutputAppender)
        } else {
            Configuration.removeAppender(ConsoleOutputAppender)
        }
    }

    fun getLogFilePaths(ctx: Context): List<String> = LogFileHelper(net.belteria.common.util.Context(ctx)).getLogFilePaths()
}
