package net.belteria.ticketing.blueprint

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * One entry of a blueprint's "TermsAndConditions" object; "Links" is kept as the JSON given.
 */
@Serializable
data class TermsAndConditionsEntry(
    @SerialName("Title")
    val title: String? = null,
    @SerialName("Text")
    val text: String? = null,
    @SerialName("Links")
    val links: JsonElement? = null
)
