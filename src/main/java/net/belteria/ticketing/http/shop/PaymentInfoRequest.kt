/*
 * Describes a GET call to the Customer/PaymentInfos endpoint and the JSON shape of its reply,
 * decoded with kotlinx.serialization. The request class gives its GetRequest base an endpoint, a
 * log tag and the Response serializer, and the base is typed by that same Response. The Response
 * holds an optional Address and a list of PaymentInfo entries. Each PaymentInfo carries one
 * CustomerResult, which lists its Paymethod entries. Every top-level field is nullable with a null
 * default, while PaymentInfo, CustomerResult and Paymethod fields are required except pairingKey.
 */
package net.belteria.ticketing.http.shop

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.belteria.common.http.base.GetRequest
import net.belteria.common.http.base.Request
import net.belteria.common.http.base.ResponseError
import net.belteria.common.util.DateTime
import net.belteria.common.util.ISO8601DateTimeSerializer

class PaymentInfoRequest :
    GetRequest<PaymentInfoRequest.Response>() {

    override val endPoint = "Customer/PaymentInfos"
    override val logTag = "PaymentInfos"

    /**
     * Hands the generated serializer to the base so the body decodes into Response; it must stay
     * in step with the type argument given to GetRequest.
     */
    override fun getResponseSerializer() = Response.serializer()

    /**
     * Every field defaults to null, so a body missing any of these keys still decodes; error
     * fulfils Request.Response and is filled only when the body carries an Error object.
     */
    @Serializable
    data class Response(
        @SerialName("Address")
        val address: Address? = null,
        @SerialName("AllCustomerResults")
        val allCustomerResults: List<PaymentInfo>? = null,
        @SerialName("Error")
        override val error: ResponseError? = null

    ) : Request.Response {

        // Contact details where each field may be absent; Dob is read as ISO 8601 text through
        // ISO8601DateTimeSerializer instead of a default serializer.
        @Serializable
        data class Address(
            @SerialName("FirstName")
            val firstName: String? = null,
            @SerialName("LastName")
            val lastName: String? = null,
            @SerialName("Gender")
            val gender: String? = null,
            @SerialName("StreetAddress")
            val streetAddress: String? = null,
            @SerialName("CountryCode")
            val countryCode: String? = null,
            @SerialName("PostalCode")
            val postalCode: String? = null,
            @SerialName("Locality")
            val locality: String? = null,
            @SerialName("Dob")
            @Serializable(with = ISO8601DateTimeSerializer::class)
            val dob: DateTime? = null,
            @SerialName("Email")
            val email: String? = null
        )

        // None of these three fields has a default, so one entry missing any of them makes
        // decoding of the whole response fail.
        @Serializable
        data class PaymentInfo(
            @SerialName("PaymentProvider")
            val paymentProvider: String,
            @SerialName("Active")
            val active: Boolean,
            @SerialName("CustomerResult")
            val customerResult: CustomerResult
        ) {

            /**
             * Only pairingKey may be absent or null; statusDate goes through the ISO 8601
             * serializer, and paymethods must be present, though it may be an empty list.
             */
            @Serializable
            data class CustomerResult(
                @SerialName("Status")
                val status: Int,
                @SerialName("StatusDate")
                @Serializable(with = ISO8601DateTimeSerializer::class)
                val statusDate: DateTime,
                @SerialName("Balance")
                val balance: Double,
                @SerialName("PaymentMethod")
                val paymentMethod: Int,
                @SerialName("PaymentMethodLabel")
                val paymentMethodLabel: String,
                @SerialName("CustomerId")
                val customerId: String,
                @SerialName("PairingKey")
                val pairingKey: String?  = null,
                @SerialName("Paymethods")
                val paymethods: List<Paymethod>
            )

            /**
             * The property paymentMethodID reads the JSON key PaymethodID; status and
             * paymentMethod stay as the raw integers sent.
             */
            @Serializable
            data class Paymethod(
                @SerialName("PaymethodID")
                val paymentMethodID: String,
                @SerialName("IsSettlement")
                val isSettlement: Boolean,
                @SerialName("IsFavorite")
                val isFavorite: Boolean,
                @SerialName("PaymethodLabel")
                val paymethodLabel: String,
                @SerialName("Status")
                val status: Int,
                @SerialName("PaymentMethod")
                val paymentMethod: Int
            )
        }
    }
}
