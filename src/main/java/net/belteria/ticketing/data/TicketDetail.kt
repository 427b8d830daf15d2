package net.belteria.ticketing.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.belteria.ticketing.util.StringMapSerializer

/**
 * This element contains the details of a ticket.
 *
 * @property id Identifier of the ticket.
 * @property name Name identifying the ticket.
 * @property comment Textual comment included with the ticket data.
 * @property url Reference to the bookable ticket, serialized as "URL".
 * @property currency Currency of the prices.
 * @property priceLevel Type of fare (e.g. 'ADULT', 'CHILD').
 * @property priceBrutto Gross price of the ticket.
 * @property priceNetto Net price of the ticket.
 * @property taxPercent Tax rate of the ticket.
 * @property fromLeg Index of the first travel leg this ticket includes.
 * @property toLeg Index of the last travel leg this ticket includes.
 * @property net Identifier of the network where the ticket is valid.
 * @property person Passenger type of the ticket.
 * @property travellerClass Traveller class of the passenger.
 * @property timeValidity Basic time validity of the ticket.
 * @property validMinutes Validity period of the ticket in minutes.
 * @property isShortHaul Whether the ticket is valid in short distance traffic.
 * @property returnsAllowed Whether a return is possible with the ticket.
 * @property validTo Latest validity date of the ticket.
 * @property validForOneJourneyOnly Whether the ticket is only valid on a single journey.
 * @property validForOneOperatorOnly Whether the ticket is only valid with a single operator.
 * @property nameValidityArea Validity area of the ticket.
 * @property numberOfChanges How often changes are allowed with the ticket.
 * @property properties Key/value pairs attached to this element, serialized with [StringMapSerializer].
 */

@Serializable
data class TicketDetail (
    var id: String? = "",
    var name: String? = "",
    var comment: String? = "",
    @SerialName("URL") var url: String? = "",
    var currency: String? = "",
    var priceLevel: String? = "",
    var priceBrutto: Double? = 0.0,
    var priceNetto: Double? = 0.0,
    var taxPercent: Double? = 0.0,
    var fromLeg: Int? = 0,
    var toLeg: Int? = 0,
    var net: String? = "",
    var person: String? = "",
    var travellerClass: String? = "",
    var timeValidity: String? = "",
    var validMinutes: Int? = 0,
    var isShortHaul: String? = "",
    var returnsAllowed: String? = "",
    var validForOneJourneyOnly: String? = "",
    var validForOneOperatorOnly: String? = "",
    var nameValidityArea: String? = "",
    var numberOfChanges: Int? = 0,
    val validFrom: String? = "",
    var validTo: String? = "",
    val relationKeys: List<RelationKey>? = listOf(),
    @Serializable(with = StringMapSerializer::class)
    var properties: Map<String, String> = mapOf<String,String>()
) {
    /**
     * The empty companion lets extension functions be declared on TicketDetail.Companion and
     * called as TicketDetail.name(). The serialization plugin adds serializer() to this same
     * companion, so removing it would break any code that uses such extensions.
     */
    companion object
}
