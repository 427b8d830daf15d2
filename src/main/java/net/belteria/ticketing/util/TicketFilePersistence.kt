/*
 * Keeps the user's active and future tickets in a JSON file under the documents folder, together
 * with the time they were saved. Every read and write goes through the `currentEntry` property. It
 * loads the file into memory on its first read, and it writes or deletes the file on every
 * assignment. `fill` refreshes the data at most once a day unless the backend reports changes.
 * `getOrders` only answers queries that the stored query covers.
 */
package net.belteria.ticketing.util

import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import net.belteria.common.io.FileManager
import net.belteria.common.logger.Logging
import net.belteria.common.util.DateTime
import net.belteria.common.util.ISO8601DateTimeSerializer
import net.belteria.common.util.jsonNonstrict
import net.belteria.ticketing.data.shop.OrderResult
import net.belteria.ticketing.http.shop.ListOrdersV2Request
import net.belteria.ticketing.http.shop.OrdersModifiedRequest
import net.belteria.ticketing.http.shop.ShopBackend

private val logger = Logging.logger("TicketFilePersistence")

/** The query whose answer is kept in the file: the user's active and future tickets of every kind. */
internal val activeTicketsPayload = ListOrdersV2Request.Payload(timeFilterMask = 0x05, ticketFilterMask = 0x0F)

internal class TicketFilePersistence: TicketPersistence {

    @Serializable
    private data class Entry(
        @Serializable(ISO8601DateTimeSerializer::class)
        val timestamp: DateTime,
        val orders: List<OrderResult>
    )

    private var currentEntryBacking: Entry? = null
    private var currentEntry: Entry?
        get() {
            return try {
                // Once a value is loaded, the in-memory copy is used. A decoded null is not kept,
                // so the next read goes back to the file.
                currentEntryBacking ?: run {
                    val file = activeTicketsFile
                    if (!file.exists()) null else {
                        val raw = file.readText() ?: return null
                        jsonNonstrict.decodeFromString<Entry?>(raw).also {
                            currentEntryBacking = it
                        }
                    }
                }
            }catch (e: Throwable){
                logger.error(e){
                    "Failed to decode saved tickets in file ${activeTicketsFile.path()}"
                }
                // A file that cannot be read or decoded is deleted, so the same error does not
                // repeat on later reads, and the getter returns null.
                activeTicketsFile.remove()
                null
            }
        }
        set(value){
            // Memory is updated before the file is written, so if the write fails, memory holds
            // the new value while the file keeps the old one.
            currentEntryBacking = value
            if(value == null){
                activeTicketsFile.remove()
            }else{
                try {
                    val raw = jsonNonstrict.encodeToString(value)
                    activeTicketsFile.create()
                    activeTicketsFile.write(raw)
                    activeTicketsFile.close()
                }catch (e: Throwable){
                    logger.error(e){
                        "Failed to save valid tickets in file ${activeTicketsFile.path()}"
                    }
                }

            }
        }

    // Creates the parent directory so that the later `create` and `write` calls have a folder to
    // write into.
    private val activeTicketsFile = context.resourcesManager
        .createFileInDocumentsFolder("shop/storage/active_tickets.json")
        .apply { FileManager.mkdirs(path().substringBeforeLast('/')) }

    override fun clear() {
        currentEntry = null
    }

    override suspend fun fill(shopBackend: ShopBackend, accessToken: String) {
        // With nothing stored, both checks are skipped and the full list is fetched.
        currentEntry?.timestamp?.also {
            // An entry saved earlier the same day is trusted without any network call.
            if(it.isSameDay(DateTime())){
                return
            }else{
                val response = OrdersModifiedRequest(
                    OrdersModifiedRequest.Payload(it)
                ).run(shopBackend.generateShopUrl(), accessToken).data
                // Only an explicit "not changed" keeps the stored data, and its timestamp stays
                // old, so this check runs again on the next call. A null response falls through to
                // a full reload.
                if(response?.hasChanged == false){
                    return
                }
            }
        }
        val result = ListOrdersV2Request(activeTicketsPayload)
            .run(shopBackend.generateShopUrl(), accessToken)
        // On either kind of error the stored entry is left as it was.
        result.error()?.also {
            logger.error { "Failed to load active tickets. $it" }
            return
        }
        result.data?.error?.also {
            logger.error { "Failed to load active tickets. $it" }
            return
        }
        result.data?.listOrdersResults?.also {
            // If the list is null, nothing is saved.
            currentEntry = Entry(DateTime(), it)
        }
    }

    override suspend fun getOrders(payload: ListOrdersV2Request.Payload): List<OrderResult>? {
        // Only requests covered by the cached active-tickets query are answered from the file: their
        // masks ask for no bit the stored query lacks
        return if(
            payload.from != activeTicketsPayload.from ||
            payload.to != activeTicketsPayload.to ||
            payload.index != activeTicketsPayload.index ||
            payload.maxNumber != activeTicketsPayload.maxNumber ||
            (payload.timeFilterMask and activeTicketsPayload.timeFilterMask.inv()) != 0 ||
            (payload.ticketFilterMask and activeTicketsPayload.ticketFilterMask.inv()) != 0
        ) null else {
            // For example, a `timeFilterMask` of 0x01 passes the check above, because 0x01 and the
            // inverse of 0x05 gives 0. The stored orders are then narrowed to that mask here,
            // while 0x02 gets null.
            currentEntry?.orders?.let {
                payload.filter(it)
            }
        }
    }

    override suspend fun setOrders(orders: List<OrderResult>, payload: ListOrdersV2Request.Payload) {
        // Only the exact stored query is saved. Copying an existing entry keeps its original
        // timestamp, so the once-a-day check in `fill` still counts from the last full load.
        if(payload != activeTicketsPayload) return
        (currentEntry ?: Entry(DateTime(), orders)).copy(
            orders = orders
        ).also {
            currentEntry = it
        }
    }
}
