/*
 * Carries an order result's trip fields, decoded from capitalized JSON keys.
 */
package net.belteria.ticketing.data.shop

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing keys decode to empty strings, while an explicit JSON null stays null.
 */
@Serializable
data class OrderResultTracking(
    @SerialName("Origin")
    val origin: String? = "",
    @SerialName("Destination")
    val destination: String? = "",
    @SerialName("Departure")
    val departure: String? = "",
    @SerialName("Arrival")
    val arrival: String? = "",
    @SerialName("TripId")
    val tripId: String? = ""
)
