package net.belteria.ticketing.provider.offline

import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer

/**
 * The QR codes of bought tickets by ticket detail id, kept in the app's storage so tickets can be
 * shown offline.
 */
class BarcodeOfflineProvider {

    private val stored = StoredJson("barcodes.json", MapSerializer(String.serializer(), String.serializer()))

    /** The barcode stored for the id; "" when there is none. */
    @Synchronized
    fun getBarcode(id: String): String = stored.read()?.get(id) ?: ""

    /**
     * Reads the whole map and writes it back with the entry set, overwriting an id already
     * present.
     */
    @Synchronized
    fun putBarcode(id: String, barcode: String) = stored.write((stored.read() ?: emptyMap()) + (id to barcode))
}
