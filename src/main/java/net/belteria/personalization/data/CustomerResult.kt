/*
 * Holds a customer record decoded from JSON, every field nullable, with custom serializers for
 * status, payment method and ISO 8601 dates; toJson and fromJson share jsonPersonalizationParser
 * so both directions use one configuration.
 */
package net.belteria.personalization.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.belteria.common.util.DateTime
import net.belteria.common.util.ISO8601DateTimeSerializer
import net.belteria.personalization.enums.PaymentMethod
import net.belteria.personalization.enums.Status
import net.belteria.personalization.serializers.PaymentMethodSerializer
import net.belteria.personalization.serializers.StatusSerializer
import net.belteria.personalization.util.jsonPersonalizationParser

/**
 * The SerialName keys fix the JSON field names, so renaming a Kotlin property leaves the wire
 * format unchanged.
 */
@Serializable
data class CustomerResult(
    @SerialName("Status") @Serializable(StatusSerializer::class) val status: Status?,
    @SerialName("StatusDate") @Serializable(ISO8601DateTimeSerializer::class) val statusDate: DateTime?,
    @SerialName("Balance") val balance: Double?,
    @SerialName("PaymentMethod") @Serializable(PaymentMethodSerializer::class) val paymentMethod: PaymentMethod?,
    @SerialName("PaymentMethodLabel") val paymentMethodLabel: String?,
    @SerialName("CustomerId") val customerId: String?,
    @SerialName("PairingKey") val pairingKey: String?,
    @SerialName("Paymethods") val payMethods: List<PayMethod>?,
    @SerialName("Error") val error: PersonalizationError?
) {
    fun toJson() = jsonPersonalizationParser.encodeToString(serializer(), this)

    companion object {
        fun fromJson(str: String) = try {
            jsonPersonalizationParser.decodeFromString(serializer(), str)
        } catch (e: Throwable) {
            // Any Throwable, whether malformed JSON, a type mismatch or a serializer failure,
            // becomes null, so callers cannot tell the causes apart.
            null
        }
    }
}
