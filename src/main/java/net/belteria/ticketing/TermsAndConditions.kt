package net.belteria.ticketing

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * One set of terms a product is sold under, as the blueprint's "TermsAndConditions" lists them.
 *
 * @property key the blueprint's name for the terms (e.g. "agb")
 * @property links the blueprint's "Links", as given
 */
@Serializable
data class TermsAndConditions(
    val key: String,
    val title: String?,
    val text: String?,
    val links: JsonElement?
)
