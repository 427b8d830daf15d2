/*
 * A personalization error with a numeric code, message and fixed tag, serialized to JSON through
 * the shared common parser.
 */
package net.belteria.personalization.data

import kotlinx.serialization.Required
import kotlinx.serialization.Serializable
import net.belteria.common.error.BelteriaError
import net.belteria.common.util.jsonCommonParser

@Serializable
class PersonalizationError(
    override val code: Int,
    override val message: String,
) : BelteriaError() {

    /**
     * Decoding fails when the input JSON lacks a tag, even though the property has a default.
     */
    @Required
    override val tag: String = "net.belteria.personalization"

    override fun toJson(): String {
        return jsonCommonParser.encodeToString(PersonalizationError.serializer(), this)
    }

    companion object
}
