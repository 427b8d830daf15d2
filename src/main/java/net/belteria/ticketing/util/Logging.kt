package net.belteria.ticketing.util

import net.belteria.common.logger.LogFileHelper
import net.belteria.common.util.Context

/**
 * Binds the log helper to the fixed name "BELTERIA_TICKETING".
 */
fun LogFileHelper(context: Context): LogFileHelper = LogFileHelper("BELTERIA_TICKETING", context)
