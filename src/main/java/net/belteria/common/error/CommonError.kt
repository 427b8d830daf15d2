package net.belteria.common.error

import kotlinx.serialization.Required
import kotlinx.serialization.Serializable
import net.belteria.common.util.jsonCommonParser

/**
 * An error of the common layer: a failed request (code = HTTP status, or one of
 * [CommonErrorCodes]) or an error message the server sent.
 */
@Serializable
class CommonError(
    override val code: Int,
    override val message: String,
) : BelteriaError() {

    @Required
    override val tag: String = "net.belteria.common"

    override fun toJson(): String {
        // Writes code, message and tag with the common parser's settings.
        return jsonCommonParser.encodeToString(CommonError.serializer(), this)
    }
}
