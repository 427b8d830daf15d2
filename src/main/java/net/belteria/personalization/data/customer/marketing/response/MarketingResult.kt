package net.belteria.personalization.data.customer.marketing.response

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.belteria.personalization.util.jsonPersonalizationParser

/**
 * The server's answer to a marketing consent: whether it was stored, and for which subject.
 */
@Serializable
data class MarketingResult(
    @SerialName("Succeeded")
    val succeeded: Boolean?,
    @SerialName("SubjectId")
    val subjectId: String?,
) {
    /**
     * Both fields lack defaults, so a null field is written out as null rather than left out.
     */
    fun toJson(): String = jsonPersonalizationParser.encodeToString(serializer(), this)

    /**
     * Both keys must be present, since they have no defaults; an explicit null is accepted.
     */
    companion object {
        /** Null when the text is no MarketingResult. */
        fun fromJson(str: String): MarketingResult? =
            runCatching { jsonPersonalizationParser.decodeFromString(serializer(), str) }.getOrNull()
    }
}
