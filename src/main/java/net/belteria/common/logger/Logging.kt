/*
 * Factory that builds a LoggerImpl for the given name, or with an empty name when none is given.
 */
package net.belteria.common.logger

object Logging {

    fun logger(name: String): Logger = LoggerImpl(name)

    fun logger(): Logger = LoggerImpl("")
}
