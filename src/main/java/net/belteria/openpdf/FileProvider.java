/*
 * Inherits all of the AndroidX FileProvider's behavior for serving files through content URIs,
 * under this package's own class name.
 */
package net.belteria.openpdf;

public class FileProvider extends androidx.core.content.FileProvider {
}
