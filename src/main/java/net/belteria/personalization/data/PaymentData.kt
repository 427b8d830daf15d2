/*
 * Models a payment record exchanged as JSON under capitalized field names and encodes it with the
 * shared jsonPersonalizationParser. The payment method is written as its enum position rather than
 * its key, so the order of the enum entries is part of the wire format.
 */
package net.belteria.personalization.data

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import net.belteria.personalization.util.jsonPersonalizationParser

/**
 * Status, statusDate and balance have no defaults, so decoding fails when any is missing, while
 * the nullable fields may be absent.
 */
@Serializable
data class PaymentData(
    @SerialName("ProviderName")
    var providerName: String? = null,
    @SerialName("Status")
    val status: Int,
    @SerialName("StatusDate")
    val statusDate: String,
    @SerialName("Balance")
    val balance: Double,
    @SerialName("PaymentMethod")
    @Serializable(with = PaymentMethodSerializer::class)
    val paymentMethod: PaymentMethod? = null,
    @SerialName("PaymentMethodLabel")
    val paymentMethodLabel: String? = null,
    @SerialName("PairingKey")
    val pairingKey: String? = null
) {

    fun toJson(): String {
        // The generated serializer routes paymentMethod through PaymentMethodSerializer, so the
        // output holds a number such as 9 for PayPal.
        return jsonPersonalizationParser.encodeToString(serializer(), this)
    }

    // Payment methods are transferred as their ordinal; unknown values fall back to Unspecified.
    private object PaymentMethodSerializer : KSerializer<PaymentMethod> {
        override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("PaymentMethod", PrimitiveKind.INT)

        override fun deserialize(decoder: Decoder): PaymentMethod {
            val id = Int.serializer().deserialize(decoder)
            // Ordinals run from 0 to 13, so an id of 13 gives AmazonPay, while 14 or -1 gives
            // Unspecified.
            return PaymentMethod.values().firstOrNull { it.ordinal == id } ?: PaymentMethod.Unspecified
        }

        override fun serialize(encoder: Encoder, value: PaymentMethod) {
            Int.serializer().serialize(encoder, value.ordinal)
        }
    }

    /**
     * Since ordinals are the transferred values, reordering or inserting entries changes how
     * existing data decodes; new entries keep old numbers only when appended last.
     */
    enum class PaymentMethod(val key: String) {
        Unspecified("Unspecified"),
        PostPay("PostPay"),
        PrePay("PrePay"),
        CreditCard("CreditCard"),
        PassThroughCreditcard("PassThroughCreditcard"),
        Paydirekt("Paydirekt"),
        EpsBankTransfer("EpsBankTransfer"),
        Giropay("Giropay"),
        Sofortueberweisung("Sofortueberweisung"),
        PayPal("PayPal"),
        MobileNetworkOperatorInvoice("MobileNetworkOperatorInvoice"),
        ApplePay("ApplePay"),
        GooglePay("GooglePay"),
        AmazonPay("AmazonPay"),
    }

    companion object
}
