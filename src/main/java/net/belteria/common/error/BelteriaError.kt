package net.belteria.common.error

import kotlinx.serialization.Serializable

/**
 * The error every library hands back instead of throwing: a null error means success. Each module
 * has its own subclass whose [tag] names the module, so Dart can tell where a code comes from.
 */
@Serializable
abstract class BelteriaError {

    /** The module's own error code; for HTTP failures the status code. */
    abstract val code: Int

    /** A text for people; may be empty. */
    abstract val message: String

    /** The module this error comes from, e.g. "net.belteria.common". */
    abstract val tag: String

    /** The error as a JSON object with its code, message and tag. */
    abstract fun toJson(): String

    /** The text sent to Flutter as the error message: "tag(code): message". */
    override fun toString(): String = "$tag($code): $message"
}
