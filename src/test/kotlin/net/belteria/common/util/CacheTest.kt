/*
 * Checks Cache expiry, prefix selection and prefix removal.
 */
package net.belteria.common.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class CacheTest {

    @Test
    fun expiredEntriesReadAsAbsentAndPrefixesSelect() {
        val cache = Cache()
        cache.put("Shop/ListOrders;b", 2)
        cache.put("Shop/ListOrders;a", 1)
        cache.put("Shop/ListOrdersV2;a", 3)
        // A timeToLive of 0 expires the entry at once, so it reads as absent and getAll skips it.
        cache.put("Shop/ListOrders;old", 0, timeToLive = 0)
        cache.put("kept", "value", timeToLive = 300)

        assertNull(cache["Shop/ListOrders;old"])
        assertEquals("value", cache["kept"])
        // Results follow key order, not insertion order. The ";" in the prefix keeps
        // "ListOrdersV2" out.
        assertEquals(listOf(1, 2), cache.getAll<Int>("Shop/ListOrders;"))

        cache.removeAll("Shop/ListOrders;")
        assertEquals(listOf(3), cache.getAll<Int>("Shop/"))
        cache.clear()
        assertNull(cache["kept"])
    }
}
