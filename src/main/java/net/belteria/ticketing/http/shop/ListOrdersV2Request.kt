package net.belteria.ticketing.http.shop

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.belteria.common.http.base.PostRequest
import net.belteria.common.http.base.Request
import net.belteria.common.http.base.ResponseError
import net.belteria.common.util.DateTime
import net.belteria.common.util.ISO8601DateTimeSerializer
import net.belteria.ticketing.data.shop.OrderResult

/**
 * POST of the user's orders, narrowed by dates, paging and the [TimeFilter] and [TicketFilter]
 * masks; run with the shop URL and the access token.
 */
class ListOrdersV2Request(payload: Payload) : PostRequest<ListOrdersV2Request.Payload, ListOrdersV2Request.Response>(payload) {
    override val endPoint: String = "Shop/ListOrdersV2"
    override val logTag: String = "ListOrdersV2Request"

    /**
     * The query; null fields do not narrow it.
     *
     * @property key one text per query, for storing answers by query
     */
    @Serializable
    data class Payload(
        @SerialName("From") @Serializable(ISO8601DateTimeSerializer::class) val from: DateTime? = null,
        @SerialName("To") @Serializable(ISO8601DateTimeSerializer::class) val to: DateTime? = null,
        @SerialName("Index") val index: Int? = null,
        @SerialName("MaxNumber") val maxNumber: Int? = null,
        @SerialName("TimeFilter") val timeFilterMask: Int,
        @SerialName("TicketFilter") val ticketFilterMask: Int
    ) {
        /**
         * Joins every field with ";" and writes nulls as "null". With from and to absent, index 0,
         * max 20 and masks 3 and 1, the key is "null;null;0;20;3;1".
         */
        val key: String
            get() = "$from;$to;$index;$maxNumber;$timeFilterMask;$ticketFilterMask"
        /**
         * Decoded from the mask on every read, not stored.
         */
        val ticketFilterValues: List<TicketFilter>
            get() = TicketFilter.valuesInMask(ticketFilterMask)
        val timeFilterValues: List<TimeFilter>
            get() = TimeFilter.valuesInMask(timeFilterMask)
    }

    /**
     * Both fields are optional; the provider stores nothing when the list is null.
     */
    @Serializable
    data class Response(
        @SerialName("ListOrdersResults") val listOrdersResults: List<OrderResult>? = null,
        @SerialName("Error") override val error: ResponseError? = null
    ) : Request.Response

    override fun getPayloadSerializer(): KSerializer<Payload> = Payload.serializer()
    override fun getResponseSerializer(): KSerializer<Response> = Response.serializer()
}
