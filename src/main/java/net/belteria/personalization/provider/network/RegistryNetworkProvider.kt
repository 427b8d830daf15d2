/*
 * Declares the registry calls that network providers implement. Each one builds on the shared
 * relative base path.
 */
package net.belteria.personalization.provider.network

import net.belteria.common.error.BelteriaError
import net.belteria.personalization.data.MainRequestParameters
import net.belteria.personalization.data.registry.create_profile.request.CreateProfileRequestData

/**
 * The registry calls of the personalization server, below [baseEndpoint].
 */
abstract class RegistryNetworkProvider {

    /**
     * This is the same relative segment for every instance, and subclasses put their endpoints
     * below it.
     */
    val baseEndpoint = "Registry"

    abstract suspend fun postCreateProfile(accessToken: String, postCreateProfileRequestData: CreateProfileRequestData,
                                           mainRequestParameters: MainRequestParameters): Pair<Int?, BelteriaError?>
}
