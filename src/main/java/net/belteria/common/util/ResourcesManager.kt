package net.belteria.common.util

import net.belteria.common.io.File

/**
 * Files of the app's private documents folder (the context's files folder).
 */
class ResourcesManager(private val ctx: android.content.Context) {

    /**
     * Read from the context on each use; a relative path is appended after one "/", with its own
     * leading "/" dropped.
     */
    val documentsFolder: String
        get() = ctx.filesDir.path

    /**
     * The file at relativePath in the documents folder; nothing is created on disk until it is
     * written.
     */
    fun createFileInDocumentsFolder(relativePath: String): File =
        File("$documentsFolder/${relativePath.trimStart('/')}")
}
