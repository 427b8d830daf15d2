/*
 * Represents a payment agreement as decoded from JSON, with nested Person records for the
 * requestor and the payer. Each property is nullable and mapped to a capitalized key. As a
 * Request.Response it carries an error field, and toJson writes the object back out through the
 * shared personalization parser.
 */
package net.belteria.personalization.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.belteria.common.http.base.Request
import net.belteria.common.http.base.ResponseError
import net.belteria.personalization.util.jsonPersonalizationParser

@Serializable
data class PaymentAgreement(
    @SerialName("UnknownAgreement")
    val unknownAgreement: Boolean?,
    @SerialName("Created")
    val created: String?,
    @SerialName("Rejected")
    val rejected: String?,
    @SerialName("Accepted")
    val accepted: String?,
    @SerialName("Role")
    val role: Int?,
    @SerialName("CreditPeriod")
    val creditPeriod: Double?,
    @SerialName("CreditLimit")
    val creditLimit: Double?,
    @SerialName("CreditUsed")
    val creditUsed: Double?,
    @SerialName("Requestor")
    val requestor: Person?,
    @SerialName("Payer")
    val payer: Person?
) : Request.Response {

    /**
     * Name and address fields of one party; the requestor and the payer each use this type and may
     * be null.
     */
    @Serializable
    data class Person(
        @SerialName("FirstName")
        val firstName: String?,
        @SerialName("LastName")
        val lastName: String?,
        @SerialName("Gender")
        val gender: String?,
        @SerialName("StreetAddress")
        val streetAddress: String?,
        @SerialName("CountryCode")
        val countryCode: String?,
        @SerialName("PostalCode")
        val postalCode: String?,
        @SerialName("Locality")
        val locality: String?
    )

    /**
     * Starts as null; the private setter lets only this class assign it.
     */
    override var error: ResponseError?  = null
        private set

    /**
     * Uses the generated serializer, so the output keys follow the SerialName values, such as
     * FirstName, rather than the Kotlin property names.
     */
    fun toJson(): String = jsonPersonalizationParser.encodeToString(serializer(), this)

}
