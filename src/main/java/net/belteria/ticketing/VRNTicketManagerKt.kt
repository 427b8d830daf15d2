@file:JvmName("VRNTicketManagerKt")

package net.belteria.ticketing

import net.belteria.common.logger.Logging

/**
 * File-private logger tagged "VRNTicketManager", visible only inside this file.
 */
private val logger = Logging.logger("VRNTicketManager")
