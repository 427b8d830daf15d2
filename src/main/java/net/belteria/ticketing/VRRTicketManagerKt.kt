@file:JvmName("VRRTicketManagerKt")

package net.belteria.ticketing

import net.belteria.common.logger.Logging

/**
 * File-private logger tagged "VRRTicketManager", visible only inside this file.
 */
private val logger = Logging.logger("VRRTicketManager")
