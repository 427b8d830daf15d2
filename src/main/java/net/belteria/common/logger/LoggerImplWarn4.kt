/*
 * Function object that sends any message, null included, to the appender as a warning.
 */
package net.belteria.common.logger

internal object LoggerImplWarn4 : (Appender, Any?)-> Unit {

    override fun invoke(appender: Appender, msg: Any?) {
        appender.warn(msg)
    }
}
