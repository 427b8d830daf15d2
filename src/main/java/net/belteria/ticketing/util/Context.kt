/*
 * Holds the shared Context, which must be assigned before its first read.
 */
package net.belteria.ticketing.util

import net.belteria.common.util.Context

lateinit var context: Context
