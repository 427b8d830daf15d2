/*
 * Holds a subject's advertisement, market-research and newsletter flags plus client and
 * organization strings, and converts them to and from JSON through the shared
 * jsonPersonalizationParser under capitalized SerialName keys.
 */
package net.belteria.personalization.data.customer.marketing.request

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import net.belteria.personalization.util.jsonPersonalizationParser

/**
 * Every property is non-null and has no default, so each of the six keys is part of the encoded
 * form.
 */
@Serializable
data class MarketingData(
    @SerialName("Advertisement")
    val advertisement: Boolean,
    @SerialName("Client")
    val client: String,
    @SerialName("MarketResearch")
    val marketResearch: Boolean,
    @SerialName("Newsletter")
    val newsletter: Boolean,
    @SerialName("Organization")
    val organization: String,
    @SerialName("SubjectId")
    val subjectId: String,
) {
    fun toJson(): String = jsonPersonalizationParser.encodeToString(this)
    companion object {
        fun fromJson(str: String): MarketingData? {
            return try {
                jsonPersonalizationParser.decodeFromString<MarketingData>(str)
            } catch (_: Throwable) {
                null
            }
        }
    }
}
