package net.belteria.ticketing.extension

import net.belteria.common.util.DateTime

/**
 * The product is Int: 2 days add 172,800 s, and past 24,855 days it overflows.
 */
private const val secondsPerDay = 86_400

/** This instant [days] days later (24 h each). */
fun DateTime.add(days: Int): DateTime = this + days * secondsPerDay

/** [dateTime] [days] days later (24 h each). */
@JvmName("addTo")
fun add(dateTime: DateTime, days: Int): DateTime = dateTime.add(days)
