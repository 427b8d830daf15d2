/*
 * A serializable push-module error whose tag marks the module and whose toJson encodes it with the
 * shared common parser.
 */
package net.belteria.push

import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import net.belteria.common.error.BelteriaError
import net.belteria.common.util.jsonCommonParser

@Serializable
data class PushError(
    override val code: Int,
    override val message: String
) : BelteriaError() {

    override val tag: String = "net.belteria.push"

    /**
     * Codes come from the enum ordinal, so reordering PushErrorCodes changes every emitted code.
     */
    constructor(pushErrorCode: PushErrorCodes, message: String) : this(pushErrorCode.ordinal, message)
    constructor(pushErrorCode: PushErrorCodes) : this(pushErrorCode.ordinal, "")

    override fun toJson(): String = jsonCommonParser.encodeToString(this)

    companion object
}
