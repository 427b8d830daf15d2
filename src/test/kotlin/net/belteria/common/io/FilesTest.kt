/*
 * Walks one file from the documents folder through its whole life in Robolectric's app sandbox.
 * The path resolves under filesDir, and readText returns null while the file does not exist. The
 * parent folders come from FileManager.mkdirs; create then opens the file, and each write appends
 * until close.
 */
package net.belteria.common.io

import net.belteria.common.util.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FilesTest {

    private val context = Context(RuntimeEnvironment.getApplication())

    @Test
    fun createWriteReadListAndDeleteInTheDocumentsFolder() {
        val file = context.resourcesManager.createFileInDocumentsFolder("shop/storage/active_tickets.json")
        assertEquals(context.ctx.filesDir.path + "/shop/storage/active_tickets.json", file.path())
        assertFalse(file.exists())
        assertNull(file.readText())

        assertTrue(FileManager.mkdirs(file.path().substringBeforeLast('/')))
        file.create()
        file.write("{\"a\":")
        file.write("1}")
        file.close()
        assertEquals("{\"a\":1}", file.readText())
        // Only the one file exists in the folder, so both writes went into it.
        assertEquals(listOf("active_tickets.json"), java.io.File(context.ctx.filesDir, "shop/storage").list()!!.toList())

        file.create()
        file.write("new")
        file.close()
        assertEquals("create empties an existing file", "new", file.readText())

        file.remove()
        assertFalse(file.exists())
    }
}
