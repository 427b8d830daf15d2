/*
 * Maps the shop's payment-info response onto a serializable customer record and can encode that
 * record as JSON. fromPaymentInfoResponse is the entry point. It passes the response address to
 * the private address mapper and the full list of customer results to fromPaymentInfos. Each of
 * these returns null when its input is null, which is why both CustomerInfo fields are nullable.
 */
package net.belteria.ticketing.data.shop

import kotlinx.serialization.Serializable
import net.belteria.common.util.DateTime
import net.belteria.ticketing.http.shop.PaymentInfoRequest
import net.belteria.ticketing.jsonTicketingParserEncodingDefaults

/**
 * The customer as the shop knows them: postal address and the active payment method; either may
 * be missing. Built from the shop's payment infos by [fromPaymentInfoResponse].
 */
@Serializable
data class CustomerInfo(
    val address: Address?,
    val paymentInfo: PaymentInfo?
) {
    /**
     * Every field is nullable and is copied unchanged from the response address, though some are
     * renamed: streetAddress becomes street, postalCode becomes postcode and locality becomes
     * city.
     */
    @Serializable
    data class Address(
        val firstname: String?,
        val lastname: String?,
        val gender: String?,
        val street: String?,
        val countryCode: String?,
        val postcode: String?,
        val city: String?,
        val email: String?,
        val dob: DateTime?
    ) {
        /**
         * This empty companion exists so the mapper below can be called as
         * CustomerInfo.Address.fromPaymentInfo.
         */
        companion object
    }

    /** The payment method in use and where it stands at the provider. */
    @Serializable
    data class PaymentInfo(
        val paymentProvider: String,
        val status: Int,
        val statusDate: DateTime,
        val paymentMethod: Int,
        val paymentMethodLabel: String,
        val pairingKey: String
    ) {
        /**
         * This empty companion lets fromPaymentInfos be called on CustomerInfo.PaymentInfo.
         */
        companion object
    }

    /**
     * Encodes with the shared jsonTicketingParserEncodingDefaults instance rather than a default
     * Json.
     */
    fun toJson(): String = jsonTicketingParserEncodingDefaults.encodeToString(serializer(), this)

    companion object
}

private fun CustomerInfo.Address.Companion.fromPaymentInfo(address: PaymentInfoRequest.Response.Address?) =
    address?.let {
        CustomerInfo.Address(
            firstname = it.firstName,
            lastname = it.lastName,
            gender = it.gender,
            street = it.streetAddress,
            countryCode = it.countryCode,
            postcode = it.postalCode,
            city = it.locality,
            email = it.email,
            dob = it.dob
        )
    }

fun CustomerInfo.PaymentInfo.Companion.fromPaymentInfos(infos: List<PaymentInfoRequest.Response.PaymentInfo>?): CustomerInfo.PaymentInfo? =
    infos?.let {
        // Only the first entry flagged active is used, and any later active entries are ignored.
        // If no entry is active, including when the list is empty, the function returns null.
        val activeInfo = it.firstOrNull { it.active } ?: return null
        with(activeInfo) {
            // All values except paymentProvider come from the active entry's customerResult. A
            // null pairingKey becomes an empty string because the target field is non-null.
            CustomerInfo.PaymentInfo(
                paymentProvider = paymentProvider,
                status = customerResult.status,
                statusDate = customerResult.statusDate,
                paymentMethod = customerResult.paymentMethod,
                paymentMethodLabel = customerResult.paymentMethodLabel,
                pairingKey = customerResult.pairingKey ?: "",
            )
        }
    }

fun CustomerInfo.Companion.fromPaymentInfoResponse(response: PaymentInfoRequest.Response) =
    CustomerInfo(
        address = CustomerInfo.Address.fromPaymentInfo(response.address),
        paymentInfo = CustomerInfo.PaymentInfo.fromPaymentInfos(response.allCustomerResults)
    )
