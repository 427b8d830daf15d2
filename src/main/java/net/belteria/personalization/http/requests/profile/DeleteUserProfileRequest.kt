/*
 * Defines a POST request to the Profile/Delete endpoint: the base PostRequest takes a Payload and
 * uses the serializers returned here to encode it and decode a DeleteUserProfileResponse.
 */
package net.belteria.personalization.http.requests.profile

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.belteria.common.http.base.PostRequest
import net.belteria.personalization.data.DeleteUserProfileResponse

/**
 * A null payload is replaced by a Payload with all fields null, so the base class always receives
 * an object.
 */
class DeleteUserProfileRequest(payload: Payload?) : PostRequest<DeleteUserProfileRequest.Payload, DeleteUserProfileResponse>(payload ?: Payload()) {

    override val endPoint = "Profile/Delete"
    override val logTag = "DeleteUserProfileRequest"

    override fun getPayloadSerializer(): KSerializer<Payload> {
        return Payload.serializer()
    }

    override fun getResponseSerializer(): KSerializer<DeleteUserProfileResponse> {
        return DeleteUserProfileResponse.serializer()
    }

    /**
     * SerialName maps each field to its capitalized key, and every field defaults to null.
     */
    @Serializable
    data class Payload (
            @SerialName("Name") val name: String? = null,
            @SerialName("Password") val password: String? = null,
            @SerialName("Client") val client: String? = null
    )
}
