package net.belteria.ticketing.blueprint

import net.belteria.common.logger.Logging

/**
 * A top-level internal logger, so every file in this module shares this one name.
 */
internal val logger = Logging.logger("ProductListGenerator")
