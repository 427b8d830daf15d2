package net.belteria.openpdf

import android.content.Context
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The provider declared in the manifest serves files under filesDir and refuses others. */
@RunWith(RobolectricTestRunner::class)
class FileProviderTest {
    /**
     * Has to equal the authority the manifest gives this provider, since both the URI and the root
     * lookup are keyed by it.
     */
    private val authority = "com.belteria.betabeggullivrapp.openpdf.fileprovider"
    private val context: Context = RuntimeEnvironment.getApplication()

    // androidx caches each authority's roots in a static map, but Robolectric gives every test a
    // fresh filesDir while reusing loaded classes, so a cached root would point at an earlier test's dir.
    @Before
    fun clearPathCache() {
        // The field is private and static, so it is made accessible and read with a null receiver.
        androidx.core.content.FileProvider::class.java.getDeclaredField("sCache")
            .apply { isAccessible = true }
            .let { (it.get(null) as MutableMap<*, *>).clear() }
    }

    @Test
    fun sharesFileUnderFilesDirAndReadsItBack() {
        val bytes = "%PDF-1.4 test".toByteArray()
        val file = File(context.filesDir, "docs/sample.pdf").apply { parentFile!!.mkdirs(); writeBytes(bytes) }

        val uri = FileProvider.getUriForFile(context, authority, file)

        assertEquals("content", uri.scheme)
        assertEquals(authority, uri.authority)
        val readBack = context.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
        assertArrayEquals(bytes, readBack)
    }

    @Test(expected = IllegalArgumentException::class)
    fun refusesFileOutsideConfiguredPaths() {
        // The temp file lies in the system temp dir, outside filesDir, so no configured root
        // covers it.
        val outside = File.createTempFile("outside", ".pdf").apply { deleteOnExit() }
        FileProvider.getUriForFile(context, authority, outside)
    }
}
