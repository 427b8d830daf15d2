@file:JvmName("TicketManagerKt")

package net.belteria.ticketing

import net.belteria.common.logger.Logger
import net.belteria.common.logger.Logging

// selected language
var selLanguage: String = "de"

// fallback language
var fallLanguage: String = "en"

/**
 * File-private logger tagged "TicketManager"; only code in this file can use it.
 */
private val logger: Logger = Logging.logger("TicketManager")
