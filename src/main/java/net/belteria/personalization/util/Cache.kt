package net.belteria.personalization.util

/**
 * The library's in-memory cache; [clear] empties it, as logout and clearCache do.
 */
object Cache {

    private val cache = net.belteria.common.util.Cache()

    fun clear() {
        cache.clear()
    }
}
