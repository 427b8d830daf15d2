package net.belteria.ticketing.provider.offline

import kotlinx.serialization.KSerializer
import net.belteria.ticketing.jsonTicketingParser
import net.belteria.ticketing.util.context

/**
 * One value kept as JSON in the app's storage, under documents "shop/storage/<name>"; needs the
 * library's context.
 */
internal class StoredJson<T>(name: String, private val serializer: KSerializer<T>) {

    /**
     * Created when the object is constructed, so the context must be set by then.
     */
    private val file = context.resourcesManager.createFileInDocumentsFolder("shop/storage/$name")

    /** The stored value; null when none is stored or it cannot be read. */
    fun read(): T? = file.readText()?.let { runCatching { jsonTicketingParser.decodeFromString(serializer, it) }.getOrNull() }

    /** Stores the value, or removes the file for null. */
    fun write(value: T?) {
        // Null deletes the file rather than writing "null", so read() finds nothing and returns
        // null.
        if (value == null) return file.remove()
        // Created before writing, since an earlier write(null) may have removed the file.
        file.create()
        file.write(jsonTicketingParser.encodeToString(serializer, value))
        file.close()
    }
}
