/*
 * Subscribes trips on a channel by POSTing a JSON array of Payload objects and decoding the reply
 * as a JSON array of Long values. Payloads are built directly or copied from a
 * NotificationConnectionOrTrip and passed to the constructor. They are sent when run is called
 * with a base URL and auth; run joins the base URL to the path and hands off to the inherited run.
 */
package net.belteria.push.http

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer

import net.belteria.common.http.auth.BelteriaAuth
import net.belteria.common.http.data.BelteriaHttpResult
import net.belteria.common.http.request.JsonPostHttpRequest
import net.belteria.push.data.Leg
import net.belteria.push.data.NotificationConnectionOrTrip
import net.belteria.push.data.SimpleOdv
import net.belteria.push.data.TimeFilter

class SubscribeTripRequest(channel: String, payload: List<Payload>) :
    JsonPostHttpRequest<List<SubscribeTripRequest.Payload>, List<Long>>(
        payload
    ) {

    /**
     * Fixed at construction; the channel text is inserted into the path exactly as given.
     */
    override val path = "/Subscription/$channel/Trip"

    override val logTag: String = "SubscribeTripRequest"

    override val payloadSerializer = ListSerializer(Payload.serializer())
    override val responseSerializer = ListSerializer(Long.serializer())

    /**
     * Joins without a separator, so a baseUrl of B gives B/Subscription/ch/Trip for channel ch;
     * null is passed as the inherited run's second argument.
     */
    suspend fun run(baseUrl: String, auth: BelteriaAuth): BelteriaHttpResult<List<Long>> {
        val fullPath = "$baseUrl$path"
        return run(fullPath, null, auth)
    }

    /**
     * Each field is written under its capitalized SerialName, such as Origin or Times.
     */
    @Serializable
    data class Payload(
        @SerialName("Origin") val origin: SimpleOdv,
        @SerialName("Key") val key: String,
        @SerialName("Destination") val destination: SimpleOdv,
        @SerialName("Name") val name: String,
        @SerialName("Legs") val legs: List<Leg>,
        @SerialName("Times") val times: List<TimeFilter>
    ) {
        /**
         * Copies all six fields from the trip unchanged.
         */
        constructor(trip: NotificationConnectionOrTrip) : this(
            origin = trip.origin,
            key = trip.key,
            destination = trip.destination,
            name = trip.name,
            legs = trip.legs,
            times = trip.times
        )
    }
}
