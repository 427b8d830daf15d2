/*
 * Holds a passenger's gender, names and birth date as a serializable record, with the birth date
 * encoded by ISO8601DateTimeSerializer.
 */
package net.belteria.ticketing

import kotlinx.serialization.Serializable
import net.belteria.common.util.DateTime
import net.belteria.common.util.ISO8601DateTimeSerializer

/**
 * Only the names have defaults and may be left out of input; gender and birthDate must appear,
 * though they may be null.
 */
@Serializable
data class Passenger(
    var gender: Gender?,
    var firstName: String? = "",
    var lastName: String? = "",
    @Serializable(with = ISO8601DateTimeSerializer::class)
    var birthDate: DateTime?) {


}
