/*
 * Maps a user's favoured payment method to and from JSON under capitalized keys. The payment
 * method field goes through its own serializer. Both directions use the shared personalization
 * parser.
 */
package net.belteria.personalization.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.belteria.personalization.enums.PaymentMethod
import net.belteria.personalization.serializers.PaymentMethodSerializer
import net.belteria.personalization.util.jsonPersonalizationParser

/**
 * Every field is required and non-null.
 */
@Serializable
data class FavourPaymethodData(
    @SerialName("CustomerID")
    val customerID: String,
    @SerialName("PaymentMethod")
    @Serializable(with = PaymentMethodSerializer::class)
    val paymentMethod: PaymentMethod,
    @SerialName("PaymethodID")
    val paymethodID: String,
    @SerialName("ProviderName")
    val providerName: String,
    @SerialName("UserID")
    val userID: Long,
) {
    /**
     * Uses the generated serializer of this class, the same one fromJson decodes with.
     */
    fun toJson() = jsonPersonalizationParser.encodeToString(serializer(), this)

    public companion object {
        // Returns null when the string cannot be parsed.
        public fun fromJson(str: String): FavourPaymethodData? = try {
            jsonPersonalizationParser.decodeFromString(FavourPaymethodData.serializer(), str)
        } catch (t: Throwable) {
            // Any decoding failure is swallowed here, whether from a malformed string or a missing
            // required field.
            null
        }
    }

}
