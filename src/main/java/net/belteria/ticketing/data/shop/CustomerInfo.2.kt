package net.belteria.ticketing.data.shop

import kotlinx.serialization.Serializable
import net.belteria.common.util.DateTime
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
        companion object
    }

    fun toJson(): String = jsonTicketingParserEncodingDefaults.encodeToString(serializer(), this)

    companion object
}
