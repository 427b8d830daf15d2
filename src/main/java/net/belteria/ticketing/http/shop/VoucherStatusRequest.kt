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

    override val payloadSerializer : KSerializer<VoucherPayload>
        get() {
            return VoucherPayload.serializer()
        }

    override val responseSerializer: KSerializer<Voucher>
        get() = Voucher.serializer()

    @Serializable
    data class VoucherPayload(
        @SerialName("VoucherNumber") val voucherNumber : String,
        @SerialName("ClientName") val clientName : String,
    )
}
