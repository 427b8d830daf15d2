/*
 * Error type for the ticketing module that can be turned into JSON: toJson copies code, tag and
 * message into a serializable data class and encodes it with the shared ticketing parser.
 */
package net.belteria.ticketing.error

import kotlinx.serialization.Required
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import net.belteria.common.error.BelteriaError
import net.belteria.ticketing.jsonTicketingParser

/**
 * Error raised by the ticketing module. The optional inner error keeps a cause coming from another
 * BelteriaError source.
 */
@Serializable
class TicketingError(
    override val code: Int,
    override val message: String,
    val inner: BelteriaError? = null
) :
    BelteriaError() {

    /**
     * The tag must be present in the input when this class is decoded.
     */
    @Required
    override val tag: String = "net.belteria.ticketing"

    @Serializable
    data class SerializableError(
        val code: Int,
        val tag: String,
        val message: String,
        val inner: SerializableError? = null
    )

    /**
     * Only the inner error's code, tag and message are carried over, and its own inner is set to
     * null, so the JSON nests at most two levels.
     */
    override fun toJson(): String {
        return jsonTicketingParser.encodeToString(
            SerializableError(
                code = code,
                tag = tag,
                message = message,
                inner = inner?.let { inner ->
                    SerializableError(
                        inner.code,
                        inner.tag,
                        inner.message,
                        null
                    )
                }
            )
        )
    }
}
