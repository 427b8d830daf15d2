package net.belteria.ticketing

import kotlinx.serialization.Serializable

/** A passenger's gender; the order sends it as "m", "f" or "x". */
@Serializable
enum class Gender { MALE, FEMALE, DIVERSE }
