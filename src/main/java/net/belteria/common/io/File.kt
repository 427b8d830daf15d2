package net.belteria.common.io

import java.io.Writer

/**
 * A file of the app's storage, named by its absolute path. Writing follows [create], [write] and
 * [close]; reading is one [readText].
 */
class File(private val path: String) {

    private var writer: Writer? = null

    fun path(): String = path

    fun exists(): Boolean = java.io.File(path).isFile

    /** The whole content, or null when the file is missing or cannot be read. */
    fun readText(): String? {
        return try {
            java.io.File(path).readText()
        } catch (e: java.io.IOException) {
            null
        }
    }

    /** Creates the file, or empties it when it exists, and opens it for [write]. */
    fun create() {
        // Closes an earlier writer first so its file handle is not left open.
        close()
        java.io.File(path).parentFile?.mkdirs()
        // Opened without append, so an existing file is truncated.
        writer = java.io.File(path).bufferedWriter()
    }

    /** Appends text; opens the file for appending when [create] was not called. */
    fun write(text: String) {
        // Without create, the first write opens the file for appending and keeps the writer, so
        // later writes reuse it until close.
        val out = writer ?: java.io.File(path).also { it.parentFile?.mkdirs() }
            .let { java.io.FileWriter(it, true).buffered() }
            .also { writer = it }
        out.write(text)
        // Flushed on every write so the text reaches the file even if close is never called.
        out.flush()
    }

    fun close() {
        writer?.close()
        writer = null
    }

    /** Deletes the file; a missing file is no error. */
    fun remove() {
        close()
        java.io.File(path).delete()
    }

    override fun toString(): String = path
}
