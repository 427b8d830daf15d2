package net.belteria.ticketing.provider.network

import net.belteria.common.error.BelteriaError

/**
 * The shop calls the ticket repository makes. Results come as (value, error); an error is never
 * thrown.
 */
abstract class ShopNetworkProvider {

    /** The QR code of the ticket detail with [id], for the user of [accessToken]. */
    abstract suspend fun requestQRCode(id: Long, accessToken: String): Pair<String?, BelteriaError?>
}
