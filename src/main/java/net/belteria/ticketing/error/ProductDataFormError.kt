/*
 * Serializable error with a numeric code and message, encoded to JSON through the shared common
 * parser.
 */
package net.belteria.ticketing.error

import kotlinx.serialization.Required
import kotlinx.serialization.Serializable
import net.belteria.common.error.BelteriaError
import net.belteria.common.util.jsonCommonParser

@Serializable
class ProductDataFormError(override val code: Int, override val message: String) : BelteriaError() {
    /**
     * Required makes the serializer write the tag even though it always equals its default value.
     */
    @Required
    override val tag: String = "net.belteria.ticketing.ProductDataFormError"

    override fun toJson(): String {
        return jsonCommonParser.encodeToString(serializer(), this)
    }


}
