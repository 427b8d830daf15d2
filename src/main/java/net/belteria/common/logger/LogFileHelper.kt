package net.belteria.common.logger

import net.belteria.common.io.File
import net.belteria.common.util.Context

/**
 * The log file of one module: "logs/<name>.log" in the app's documents folder.
 */
class LogFileHelper(private val name: String, context: Context) {

    private val logFile: File = context.resourcesManager.createFileInDocumentsFolder("logs/$name.log")

    /**
     * Adds an appender that writes the messages at [level] and above to the log file, and returns
     * the file.
     */
    fun addAppender(level: LoggingLevel): File {
        // Each call adds a new FileAppender. FileAppender keeps identity equality, so addIfAbsent
        // never merges them, and repeated calls add further appenders writing to the same file.
        Configuration.addAppender(FileAppender(logFile, level))
        return logFile
    }

    /** The paths of this module's log files that exist; empty before anything was logged. */
    @get:JvmName("logFilePaths")
    val logFilePaths: List<String>
        get() = listOf(logFile).filter { it.exists() }.map { it.path() }

    /** Same as [logFilePaths]. */
    fun getLogFilePaths(): List<String> = logFilePaths

    private class FileAppender(private val file: File, override val level: LoggingLevel) : Appender {

        /**
         * Locks on the File so appenders sharing this File object do not interleave lines; File's
         * writer has no lock of its own.
         */
        private fun append(levelName: String, msg: Any?) = synchronized(file) {
            // One line per message: the instant in ISO 8601 UTC, the level name, then the
            // formatted text.
            file.write("${java.time.Instant.now()} $levelName $msg\n")
        }

        override fun trace(msg: Any?) = append("TRACE", msg)
        override fun debug(msg: Any?) = append("DEBUG", msg)
        override fun info(msg: Any?) = append("INFO", msg)
        override fun warn(msg: Any?) = append("WARN", msg)
        override fun error(msg: Any?) = append("ERROR", msg)
    }
}
