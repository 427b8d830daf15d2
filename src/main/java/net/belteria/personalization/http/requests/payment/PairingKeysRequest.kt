package net.belteria.personalization.http.requests.payment

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.belteria.common.http.base.GetRequest
import net.belteria.personalization.util.jsonPersonalizationParser

/**
 * The key with which others pair with the user's account at a payment provider.
 */
@Serializable
data class PairingKey(
    @SerialName("ProviderName") val providerName: String? = null,
    @SerialName("PairingKey") val pairingKey: String? = null
) {
    /**
     * Writes the server's key names ProviderName and PairingKey. A null field is left out, because
     * the parser does not encode default values.
     */
    fun toJson(): String = jsonPersonalizationParser.encodeToString(serializer(), this)
}

/**
 * GET request for the user's pairing keys, one for each payment provider he is paired with.
 */
class PairingKeysRequest : GetRequest<PairingKeysRequest.Response>() {

    override val endPoint: String = "Payment/PairingKeys"
    override val logTag: String = "PairingKeysRequest"
    override fun getResponseSerializer() = Response.serializer()

    /**
     * The keys come in the reply's "value" array. A reply without that array decodes to an empty
     * list, not null.
     */
    @Serializable
    data class Response(@SerialName("value") val keys: List<PairingKey> = emptyList())
}
