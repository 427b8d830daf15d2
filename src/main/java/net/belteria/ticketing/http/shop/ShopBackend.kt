/*
 * Holds one shop backend's settings (key, client, base URL and two directory names), joins them
 * into the shop and voucher URLs, and converts itself to and from JSON with the shared ticketing
 * parser; fromJson gives null instead of throwing when the text cannot be decoded.
 */
package net.belteria.ticketing.http.shop

import kotlinx.serialization.Serializable
import net.belteria.ticketing.jsonTicketingParser

@Serializable
data class ShopBackend(
    val key: String,
    val client: String,
    val baseUrl: String,
    val voucherDir: String,
    val shopDir: String,
)
{
    // Surrounding whitespace of the configured parts is dropped.
    fun generateShopUrl() : String  {
        // Example: baseUrl " base " and shopDir "shop " give "base/shop".
        return (baseUrl.trim() + "/" + shopDir).trim()
    }

    fun generateVoucherUrl() : String  {
        return (baseUrl.trim() + "/" + voucherDir).trim()
    }


    companion object
    {
        fun fromJson(str : String) : ShopBackend?
        {
            return runCatching {
                jsonTicketingParser.decodeFromString(serializer(), str)
            }.getOrNull()
        }
    }

    fun toJson() : String {
        return jsonTicketingParser.encodeToString(serializer(), this)
    }
}
