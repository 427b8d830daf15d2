package net.belteria.ticketing.util

/**
 * Single shared store behind Cache; every caller in this package reads and writes the same
 * entries.
 */
val cache = net.belteria.common.util.Cache()
