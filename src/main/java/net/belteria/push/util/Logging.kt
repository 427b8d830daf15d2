package net.belteria.push.util

import net.belteria.common.logger.LogFileHelper
import net.belteria.common.util.Context

/**
 * Log files for this module are written under the "BELTERIA_PUSH" name.
 */
fun LogFileHelper(context: Context): LogFileHelper {
    return LogFileHelper("BELTERIA_PUSH", context)
}
