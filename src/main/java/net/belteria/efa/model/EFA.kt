package net.belteria.efa.model

import kotlinx.serialization.Serializable
import net.belteria.common.http.URLBuilder

/**
 * The settings of one EFA server that every request is built from.
 *
 * @property baseUrl the server's root including its virtual directory, e.g. "https://host/vrr";
 * the request name is appended to it after one "/".
 * @property timeZone the zone dates and times are sent in; null or blank means the device's zone.
 */
@Serializable
data class EFA(
    val baseUrl: String = "",
    val timeZone: String? = null
)

/**
 * A builder for "<efa.baseUrl>/<requestName>" without parameters; a trailing "/" of the base URL
 * is not doubled.
 */
fun URLBuilder.Companion.FromEfa(efa: EFA, requestName: String): URLBuilder =
    URLBuilder("${efa.baseUrl.trimEnd('/')}/$requestName")
