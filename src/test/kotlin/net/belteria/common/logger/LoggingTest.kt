/*
 * Tests the logging setup. Logging.logger messages reach only the appenders added to
 * Configuration, and ConsoleOutputAppender prints to System.out. LogFileHelper adds a file
 * appender at a given level and lists its log files. Messages are lambdas, built only when some
 * appender takes their level.
 */
package net.belteria.common.logger

import org.robolectric.RuntimeEnvironment
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import net.belteria.common.util.Context
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoggingTest {

    private val context = Context(RuntimeEnvironment.getApplication())

    @After
    fun tearDown() {
        // Appenders are global, so each test starts with none and cannot catch output meant for
        // another test.
        Configuration.appenders.clear()
    }

    @Test
    fun consoleAppenderPrintsWhenEnabledOnly() {
        val out = ByteArrayOutputStream()
        val saved = System.out
        System.setOut(PrintStream(out, true))
        try {
            // No appender is added yet, so this message goes nowhere.
            Logging.logger("Test").info("tag") { "dropped" }
            Configuration.addAppender(ConsoleOutputAppender)
            Logging.logger("Test").info("tag") { "shown" }
        } finally {
            System.setOut(saved)
        }
        // The line reads: level, logger name in brackets, the tag, then the message.
        assertEquals("INFO [Test] tag: shown\n", out.toString())
    }

    @Test
    fun logFileTakesItsLevelAndAboveAndIsListed() {
        val helper = LogFileHelper("BELTERIA_TEST", context)
        assertTrue(helper.logFilePaths.isEmpty())
        val file = helper.addAppender(LoggingLevel.DEBUG)
        val logger = Logging.logger("Files")
        var evaluated = false
        // The lambda sets evaluated, but with only a DEBUG appender it never runs.
        logger.trace { evaluated = true; "below the level" }
        logger.debug { "first" }
        logger.error("op", IllegalStateException("boom")) { "second" }

        assertFalse("a message below every level is not built", evaluated)
        val text = file.readText()!!
        assertTrue(text.contains("DEBUG [Files] first"))
        assertTrue(text.contains("ERROR [Files] op: second\n java.lang.IllegalStateException: boom"))
        assertFalse(text.contains("below the level"))
        // A second helper with the same name lists the same file, so the list does not depend on
        // the helper that added the appender.
        assertEquals(listOf(file.path()), LogFileHelper("BELTERIA_TEST", context).getLogFilePaths())
        assertTrue(file.path().startsWith(context.ctx.filesDir.path + "/logs/"))
    }
}
