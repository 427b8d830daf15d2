package net.belteria.ticketing.provider.network

import net.belteria.common.error.BelteriaError
import net.belteria.common.util.DateTime
import net.belteria.efa.model.EFA
import net.belteria.ticketing.data.ProductInstance
import net.belteria.ticketing.data.StopTariff
import net.belteria.ticketing.data.TariffRegion
import net.belteria.ticketing.data.TicketDetail
import net.belteria.ticketing.data.ZoneInfo

/**
 * The EFA's tariff lookups as the ticketing library uses them, each against [defaultEfa]. Results
 * come as (value, error); an error is never thrown.
 */
abstract class TicketingEfaNetworkProvider {
    /**
     * Mutable, so the server all lookups go to can be replaced while the provider lives.
     */
    abstract var defaultEfa: EFA

    /** The instances of a product for a price level and tariff authority; null when none came. */
    abstract suspend fun requestProductInstance(priceLevel: String, productId: String, tariffAuthority: String): List<ProductInstance>?

    /** The tariff zones of a stop at a price level. */
    abstract suspend fun requestStopZone(priceLevel: String, name_szi: String, dateTime: DateTime): Pair<MutableList<ZoneInfo>?, BelteriaError?>

    /** The details of one ticket, for a relation (area) where given. */
    abstract suspend fun requestTicketDetails(tariff: String, ticketId: String, dateTime: DateTime, relationId: String? = null): Pair<TicketDetail?, BelteriaError?>

    /** The tickets of a ticket type. */
    abstract suspend fun requestTicketType(tariff: String, dateTime: DateTime, type: String): Pair<List<TicketDetail>?, BelteriaError?>

    /** The tickets of a product, one per relation, narrowed by the blueprint's parameters. */
    abstract suspend fun requestTicketProduct(tariff: String, dateTime: DateTime, ticketID: String, relationIdParameters: Map<String, String>): Pair<List<TicketDetail>?, BelteriaError?>

    /** The tickets of a product that start in a tariff area at a price level. */
    abstract suspend fun requestTariffArea(tariff: String, dateTime: DateTime, ticketID: String, priceLevel: String, startTariffArea: String): Pair<List<TicketDetail>?, BelteriaError?>

    /** What the tariff assigns to a stop for a ticket type. */
    abstract suspend fun requestStopTariff(tariff: String, ticketType: String, stopId: String, dateTime: DateTime): Pair<List<StopTariff>?, BelteriaError?>

    /** The tariff regions of a net, of one relation where given. */
    abstract suspend fun requestTariffRegions(relationId: String?, net: String): Pair<List<TariffRegion>?, BelteriaError?>
}
