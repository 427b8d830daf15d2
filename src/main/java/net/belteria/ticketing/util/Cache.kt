/*
 * Wraps one shared common cache instance in an object that logs reads, removals and clears at
 * debug level. A null value passed to put or set removes the key instead of storing it. Callers
 * build keys from the constants in Keys and Prefixes. List-order entries use a prefix plus a
 * payload key, so removeAll with that prefix can drop the whole group.
 */
package net.belteria.ticketing.util

import net.belteria.common.logger.Logging

val cache = net.belteria.common.util.Cache()

/**
 * This is a wrapper for common Cache class
 *
 */
object Cache {
    val logger = Logging.logger("Cache")

    // The cast to T is unchecked, so a wrong T does not fail here but later, where the caller uses
    // the value.
    inline fun <T> get(key: String): T? {
        val value = cache[key]
        logger.debug { "get($key) = ${if (value != null) "found" else "not found"}" }
        @Suppress("UNCHECKED_CAST")
        return value as T?
    }

    fun <T> getAll(key: String): List<T> {
        return cache.getAll(key)
    }

    // Behaves the same as the two-argument put.
    fun set(key: String, value: Any?) {
        if (value != null)
            cache.put(key, value)
        else
            cache.remove(key)
    }

    fun put(key: String, value: Any?) {
        if (value != null)
            cache.put(key, value)
        else
            cache.remove(key)
    }

    fun put(key: String, value: Any?, timeToLive: Int) {
        if (value != null)
            cache.put(key, value, timeToLive)
        else
            cache.remove(key)
    }

    fun remove(key: String) {
        logger.debug { "remove($key)" }
        cache.remove(key)
    }

    fun removeAll(prefix: String) {
        logger.debug { "removeAll($prefix)" }
        cache.removeAll(prefix)
    }

    fun clear() {
        logger.debug { "clear()" }
        cache.clear()
    }

    object Keys {
        const val customerInfo = "Shop/CustomerInfo"
        const val externalProductList = "Shop/ExternalProductList"
        const val favouriteExternalProducts = "Shop/FavouriteExternalProducts"
        const val favouriteProducts = "Shop/FavouriteProducts"
        const val productList = "Shop/ProductList"
        const val savedExternalProducts = "Personalization/savedExternalProducts"
        const val ticketEntitlements = "Personalization/OData/TicketEntitlements"
        const val tripResultsProductList = "Shop/OriginalTripResultsProductList"
    }

    object Prefixes {
        const val listOrder = "Shop/ListOrders;"
        const val listOrderV2 = "Shop/ListOrdersV2;"
        /**
         * This string is also a prefix of Keys.ticketEntitlements, differing only by the trailing
         * s.
         */
        const val ticketEntitlements = "Personalization/OData/TicketEntitlement"
    }

    object TTL {
        const val fiveMinutes = 300
        const val forever = 32850000
    }

}
