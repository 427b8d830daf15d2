/*
 * Defines a POST request for a voucher's status: it sends a voucher number and client name and
 * decodes the reply as a Voucher, with both serializers handed to the PostRequest base.
 */
package net.belteria.ticketing.http.shop

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.belteria.common.http.base.PostRequest
import net.belteria.ticketing.data.shop.Voucher

class VoucherStatusRequest(payload : VoucherPayload)
    : PostRequest<VoucherStatusRequest.VoucherPayload, Voucher>(payload) {

    override val endPoint: String = ""
    override val logTag: String = "VoucherStatusRequest"

    override fun getPayloadSerializer(): KSerializer<VoucherPayload> {
        return VoucherPayload.serializer()
    }

    override fun getResponseSerializer(): KSerializer<Voucher> =
        Voucher.serializer()

    @Serializable
    data class VoucherPayload(
        @SerialName("VoucherNumber") val voucherNumber : String,
        @SerialName("ClientName") val clientName : String,
    )
}
