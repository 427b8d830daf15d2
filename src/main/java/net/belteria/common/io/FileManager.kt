package net.belteria.common.io

/**
 * Folder operations on the app's storage.
 */
object FileManager {

    /** Creates the folder and its missing parents; true when it exists afterwards. */
    fun mkdirs(path: String): Boolean {
        val folder = java.io.File(path)
        // mkdirs gives false for a folder that already exists, hence the isDirectory check.
        return folder.mkdirs() || folder.isDirectory
    }

}
