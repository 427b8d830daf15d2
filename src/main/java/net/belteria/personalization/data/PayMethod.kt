/*
 * Maps one payment method record to and from JSON using the shared jsonPersonalizationParser,
 * reading the capitalized keys given by SerialName and converting status and payment method
 * through their custom serializers.
 */
package net.belteria.personalization.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import net.belteria.personalization.enums.PaymentMethod
import net.belteria.personalization.enums.Status
import net.belteria.personalization.serializers.PaymentMethodSerializer
import net.belteria.personalization.serializers.StatusSerializer
import net.belteria.personalization.util.jsonPersonalizationParser

/**
 * Every property is nullable, so a key that carries a JSON null decodes without error.
 */
@Serializable
data class PayMethod(
    @SerialName("PaymethodID")
    val payMethodId : String?,
    @SerialName("IsSettlement")
    val isSettlement : Boolean?,
    @SerialName("IsFavorite")
    val isFavorite : Boolean?,
    @SerialName("PaymethodLabel")
    val payMethodLabel : String?,
    @Serializable(with = StatusSerializer::class)
    @SerialName("Status")
    val status : Status?,
    @Serializable(with = PaymentMethodSerializer::class)
    @SerialName("PaymentMethod")
    val paymentMethod : PaymentMethod?
){
    /**
     * Uses the same parser and keys as fromJson, so its output can be read back.
     */
    fun toJson() = jsonPersonalizationParser.encodeToString(this)

    companion object{
        fun fromJson(str: String): PayMethod? {
            return try {
                // The target type is inferred from the return type PayMethod?.
                jsonPersonalizationParser.decodeFromString(str)
            } catch (e: Throwable) {
                // Malformed JSON or a mistyped field gives null, so callers must check for null.
                null
            }
        }
    }
}
