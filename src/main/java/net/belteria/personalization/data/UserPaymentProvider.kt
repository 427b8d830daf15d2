/*
 * Models a user's payment provider record for kotlinx.serialization, mapping capitalized JSON keys
 * onto Kotlin properties, nesting the provider's details and encoding itself back to JSON text.
 */
package net.belteria.personalization.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.belteria.personalization.enums.PaymentMethod
import net.belteria.personalization.serializers.PaymentMethodSerializer
import net.belteria.personalization.util.jsonPersonalizationParser

/**
 * Each property uses the JSON key in its SerialName. paymentMethod goes through
 * PaymentMethodSerializer instead of its type's default serializer, and the nested provider object
 * must be present.
 */
@Serializable
data class UserPaymentProvider(
    @SerialName("ID")
    val id: Long,
    @SerialName("UserID")
    val userId: Long,
    @SerialName("PaymentProviderID")
    val paymentProviderId: Long,
    @SerialName("Key")
    val key: String,
    @SerialName("KeyVerified")
    val keyVerified: Boolean,
    @SerialName("Status")
    val status: Int,

    @SerialName("PaymentMethod")
    @Serializable(with = PaymentMethodSerializer::class)
    val paymentMethod: PaymentMethod,
    @SerialName("Active")
    val active: Boolean,
    @SerialName("PaymentProvider")
    val paymentProvider: PaymentProvider
) {
    /**
     * Description is the only field with a default, so a missing key decodes to null.
     */
    @Serializable
    data class PaymentProvider(
        @SerialName("ID")
        val id: Long,
        @SerialName("Name")
        val name: String,
        @SerialName("Description")
        val description: String?=null,
        @SerialName("Active")
        val active: Boolean
    )

    /**
     * Uses the generated serializer with the shared jsonPersonalizationParser, so the output
     * follows that parser's settings.
     */
    fun toJson(): String = jsonPersonalizationParser.encodeToString(serializer(), this)
}
