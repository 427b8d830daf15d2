package net.belteria.common.util

import java.util.concurrent.ConcurrentHashMap

/**
 * An in-memory store of values by key, safe for several threads. An entry put with a time to live
 * reads as absent once that many seconds have passed.
 */
class Cache {

    private class Entry(val value: Any, val expiresAtMillis: Long?) {
        val isExpired: Boolean
            get() = expiresAtMillis != null && System.currentTimeMillis() >= expiresAtMillis
    }

    private val entries = ConcurrentHashMap<String, Entry>()

    /** The value under key, or null when there is none or it expired. */
    operator fun get(key: String): Any? {
        // Reading drops an expired entry; nothing else sweeps expired entries.
        val entry = entries[key] ?: return null
        if (entry.isExpired) {
            // Two-argument remove drops only this expired entry, not one another thread put under
            // the key meanwhile.
            entries.remove(key, entry)
            return null
        }
        return entry.value
    }

    /** The live values whose keys start with key, in key order. */
    @Suppress("UNCHECKED_CAST")
    fun <T> getAll(key: String): List<T> =
        entries.keys.filter { it.startsWith(key) }.sorted().mapNotNull { get(it) as T? }

    fun put(key: String, value: Any) {
        entries[key] = Entry(value, null)
    }

    /** Keeps the value for timeToLive seconds. */
    fun put(key: String, value: Any, timeToLive: Int) {
        // Converted to milliseconds as a Long so large values do not overflow Int; for example, 60
        // expires 60000 ms after the put.
        entries[key] = Entry(value, System.currentTimeMillis() + timeToLive * 1000L)
    }

    fun remove(key: String) {
        entries.remove(key)
    }

    /** Removes every entry whose key starts with prefix. */
    fun removeAll(prefix: String) {
        // Removing through the key view deletes the entries from the map.
        entries.keys.removeIf { it.startsWith(prefix) }
    }

    fun clear() {
        entries.clear()
    }
}
