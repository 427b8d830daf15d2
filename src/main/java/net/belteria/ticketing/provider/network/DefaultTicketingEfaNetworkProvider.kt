/*
 * Builds EFA ticketing queries, sends them and unwraps the replies into domain objects or errors.
 * Each method fills a fresh request generator with its arguments and one macro flag, turns it into
 * a URL for defaultEfa, runs a matching fresh request object and reads its data. The only shared
 * state is defaultEfa, read on every call, so reassigning it sends later calls to another EFA.
 * Calls need no particular order. All methods but requestProductInstance return a Pair holding
 * either a result or an error.
 */
package net.belteria.ticketing.provider.network

import net.belteria.common.error.BelteriaError
import net.belteria.common.util.DateTime
import net.belteria.efa.http.generator.ProductInstanceRequestGenerator
import net.belteria.efa.http.generator.StopTariffRequestGenerator
import net.belteria.efa.http.generator.StopZoneRequestGenerator
import net.belteria.efa.http.generator.TariffScopeRequestGenerator
import net.belteria.efa.http.generator.TicketDetailsRequestGenerator
import net.belteria.efa.model.EFA
import net.belteria.ticketing.data.ProductInstance
import net.belteria.ticketing.data.StopTariff
import net.belteria.ticketing.data.TariffRegion
import net.belteria.ticketing.data.TicketDetail
import net.belteria.ticketing.data.ZoneInfo
import net.belteria.ticketing.error.TicketingError
import net.belteria.ticketing.error.TicketingErrorCodes
import net.belteria.ticketing.http.efa.ProductInstanceRequest
import net.belteria.ticketing.http.efa.StopTariffRequest
import net.belteria.ticketing.http.efa.StopZoneRequest
import net.belteria.ticketing.http.efa.TariffAreaRequest
import net.belteria.ticketing.http.efa.TariffScopeRequest
import net.belteria.ticketing.http.efa.TicketDetailsRequest
import net.belteria.ticketing.http.efa.TicketProductRequest
import net.belteria.ticketing.http.efa.TicketTypeRequest
import net.belteria.ticketing.http.generator.TariffAreaRequestGenerator
import net.belteria.ticketing.http.generator.TicketProductRequestGenerator
import net.belteria.ticketing.http.generator.TicketTypeRequestGenerator

/**
 * defaultEfa is a mutable override, so a swap takes effect on the next request without rebuilding
 * this provider.
 */
public class DefaultTicketingEfaNetworkProvider(override var defaultEfa: EFA) : TicketingEfaNetworkProvider() {

    /**
     * Unlike the other methods, this one checks no error and returns none: a failed request and a
     * reply without data both give null.
     */
    override suspend fun requestProductInstance(
        priceLevel: String,
        productId: String,
        tariffAuthority: String
    ): List<ProductInstance>? {

        val productInstanceRequest = ProductInstanceRequest()
        val requestGenerator = ProductInstanceRequestGenerator().apply {
            this.priceLevel = priceLevel
            this.productId = productId
            this.tariffAuthority = tariffAuthority
            // Each method sends its own macro flag set to "1". Assigning additionalParameters
            // replaces the whole map rather than adding to it.
            additionalParameters = mapOf("ticketLibProductInstanceMacro" to "1")
        }

        // The generator turns its fields into a URL for the given EFA, and that URL is passed to
        // run as its data.
        val requestUrl = requestGenerator.request(defaultEfa)
        val requestResults = productInstanceRequest.run(
            data = requestUrl
        )

        return requestResults.data?.instances
    }

    override suspend fun requestStopZone(
        priceLevel: String,
        name_szi: String,
        dateTime: DateTime
    ): Pair<MutableList<ZoneInfo>?, BelteriaError?> {
        val stopZoneRequest = StopZoneRequest()
        val requestGenerator = StopZoneRequestGenerator().apply {
            this.priceLevel = priceLevel
            this.name_szi = name_szi
            this.dateTime = dateTime
            additionalParameters = mapOf("ticketLibStopZoneMacro" to "1")
        }

        val requestUrl = requestGenerator.request(defaultEfa)
        val requestResults = stopZoneRequest.run(
            data = requestUrl
        )
        // error() is read before data, so a reported error wins even when data is also present.
        val error = requestResults.error()
        // If data is null but no error is reported, this returns Pair(null, null), so callers must
        // handle both halves being null.
        if (error != null || requestResults.data == null) return Pair(null, error)

        // Only the first instance's zoneInfos are used and any later instances are dropped. An
        // empty instance list gives Pair(null, null).
        return Pair(requestResults.data?.instances?.firstOrNull()?.zoneInfos, null)
    }

    override suspend fun requestTicketDetails(
        tariff: String,
        ticketId: String,
        dateTime: DateTime,
        relationId: String?
    ): Pair<TicketDetail?, BelteriaError?> {
        val ticketDetailsRequest = TicketDetailsRequest()
        val requestGenerator = TicketDetailsRequestGenerator().apply {
            // The tariff is lowercased before sending, so "ABC" and "abc" build the same query.
            this.tariff = tariff.lowercase()
            this.ticketID = ticketId
            this.dateTime = dateTime
            // An empty relationId is turned into null, so "" and null reach the generator the same
            // way.
            this.relationId = relationId?.ifEmpty { null }
            additionalParameters = mapOf("ticketLibTicketDetailMacro" to "1")
        }

        val requestUrl = requestGenerator.request(defaultEfa)
        val requestResults = ticketDetailsRequest.run(
            data = requestUrl
        )
        val error = requestResults.error()
        if (error != null || requestResults.data == null) return Pair(null, error)

        // A reply with data but no ticketDetail yields Pair(null, null) rather than an error.
        return Pair(requestResults.data?.ticketDetail, null)
    }

    override suspend fun requestTicketType(
        tariff: String,
        dateTime: DateTime,
        type: String
    ): Pair<List<TicketDetail>?, BelteriaError?> {
        val ticketTypeRequest = TicketTypeRequest()
        val requestGenerator = TicketTypeRequestGenerator().apply {
            // The tariff is lowercased here too, but type is sent exactly as given.
            this.tariff = tariff.lowercase()
            this.type = type
            this.dateTime = dateTime
            additionalParameters = mapOf("ticketLibTicketTypeMacro" to "1")
        }

        val requestUrl = requestGenerator.request(defaultEfa)
        val requestResults = ticketTypeRequest.run(
            data = requestUrl
        )
        val error = requestResults.error()
        if (error != null || requestResults.data == null) return Pair(null, error)

        // Reached only when data is non-null. An empty or missing list is reported as
        // TicketDetailsNotAvailable with an empty message rather than as success.
        if (requestResults.data?.ticketDetails.isNullOrEmpty()) return Pair(null, TicketingError(TicketingErrorCodes.TicketDetailsNotAvailable.code, ""))

        return Pair(requestResults.data?.ticketDetails, null)
    }

    override suspend fun requestTicketProduct(
        tariff: String,
        dateTime: DateTime,
        ticketID: String,
        relationIdParameters: Map<String, String>
    ): Pair<List<TicketDetail>?, BelteriaError?> {
        val ticketProductRequest = TicketProductRequest()
        val requestGenerator = TicketProductRequestGenerator().apply {
            this.tariff = tariff.lowercase()
            this.ticketID = ticketID
            this.dateTime = dateTime
            // The map is handed to the generator as it is, without lowercasing or filtering its
            // keys or values.
            this.relationIdParameters = relationIdParameters
            additionalParameters = mapOf("ticketLibTicketProductMacro" to "1")
        }

        val requestUrl = requestGenerator.request(defaultEfa)
        val requestResults = ticketProductRequest.run(
            data = requestUrl
        )
        val error = requestResults.error()
        if (error != null || requestResults.data == null) return Pair(null, error)

        // Same rule as requestTicketType: an empty or missing ticketDetails list becomes a
        // TicketDetailsNotAvailable error.
        if (requestResults.data?.ticketDetails.isNullOrEmpty()) {
            return Pair(null, TicketingError(TicketingErrorCodes.TicketDetailsNotAvailable.code, ""))
        }

        return Pair(requestResults.data?.ticketDetails, null)
    }

    override suspend fun requestTariffArea(
        tariff: String,
        dateTime: DateTime,
        ticketID: String,
        priceLevel: String,
        startTariffArea: String
    ): Pair<List<TicketDetail>?, BelteriaError?> {
        val tariffAreaRequest = TariffAreaRequest()
        val requestGenerator = TariffAreaRequestGenerator().apply {
            // The tariff is lowercased, but priceLevel and startTariffArea are passed through
            // unchanged.
            this.tariff = tariff.lowercase()
            this.ticketID = ticketID
            this.dateTime = dateTime
            this.priceLevel = priceLevel
            this.startTariffArea = startTariffArea
            additionalParameters = mapOf("ticketLibTariffAreaMacro" to "1")
        }

        val requestUrl = requestGenerator.request(defaultEfa)
        val requestResults = tariffAreaRequest.run(
            data = requestUrl
        )
        val error = requestResults.error()
        if (error != null || requestResults.data == null) return Pair(null, error)

        // Same empty-list rule as the other ticket lookups, a missing list included.
        if (requestResults.data?.ticketDetails.isNullOrEmpty()) {
            return Pair(null, TicketingError(TicketingErrorCodes.TicketDetailsNotAvailable.code, ""))
        }

        return Pair(requestResults.data?.ticketDetails, null)
    }

    override suspend fun requestStopTariff(
        tariff: String,
        ticketType: String,
        stopId: String,
        dateTime: DateTime
    ): Pair<List<StopTariff>?, BelteriaError?> {
        val stopTariffReq = StopTariffRequest()
        val requestGenerator = StopTariffRequestGenerator().apply {
            // The stop id goes into name_tfs. Unlike the ticket lookups, the tariff here is not
            // lowercased.
            this.name_tfs = stopId
            this.tariff = tariff
            this.dateTime = dateTime
            this.ticketType = ticketType
            additionalParameters = mapOf("ticketLibStopTariffMacro" to "1")
        }

        val requestUrl = requestGenerator.request(defaultEfa)
        val requestResults = stopTariffReq.run(
            data = requestUrl
        )
        val error = requestResults.error()
        if (error != null || requestResults.data == null) return Pair(null, error)

        // An empty or null stopTariffs list is returned as a success, not as
        // TicketDetailsNotAvailable.
        return Pair(requestResults.data?.stopTariffs, null)
    }

    override suspend fun requestTariffRegions(relationId: String?, net: String): Pair<List<TariffRegion>?, BelteriaError?> {
        val tariffRegionReq = TariffScopeRequest()
        val requestGenerator = TariffScopeRequestGenerator().apply {
            // As in requestTicketDetails, an empty relationId is sent as null.
            this.relationID = relationId?.ifEmpty { null }
            // The request uses the lowercased net, but the regions are tagged with the original
            // spelling below. For example, "Net1" is sent as "net1", yet each region's net is set
            // to "Net1".
            this.net = net.lowercase()
            additionalParameters = mapOf("ticketLibTariffScopeMacro" to "1")
        }

        val requestUrl = requestGenerator.request(defaultEfa)
        val requestResults = tariffRegionReq.run(
            data = requestUrl
        )
        val error = requestResults.error()
        if (error != null || requestResults.data == null) return Pair(null, error)

        // Tag each region with the net as passed in, not lowercased
        requestResults.data?.tariffRegions?.forEach {
            // This overwrites whatever net value the reply itself carried for the region.
            it.net = net
        }

        // The list returned is the one just modified in place, so every region already carries the
        // caller's net.
        return Pair(requestResults.data?.tariffRegions, null)
    }
}
