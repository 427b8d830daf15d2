package net.belteria.personalization.repository

import kotlin.Pair

import net.belteria.common.error.BelteriaError
import net.belteria.personalization.data.MainRequestParameters
import net.belteria.personalization.data.registry.create_profile.request.CreateProfileRequestData
import net.belteria.personalization.provider.network.DefaultRegistryNetworkProvider

/**
 * Exactly one side of the returned pair is expected to be non-null.
 */
interface RegistryRepository {
    /**
     * Exposed on the interface, so implementations are bound to the concrete default provider
     * type.
     */
    val registryNetworkProvider: DefaultRegistryNetworkProvider

    /**
     * postCreateProfile method, which wraps access to network call to Create profile
     *
     * @property [accessToken] - String
     * @property [createProfileRequestData] - [CreateProfileRequestData] object
     * @property [mainRequestParameters] - [MainRequestParameters] object
     *
     * @return [Pair] of the result and an error
     */

    suspend fun postCreateProfile(
        accessToken: String,
        createProfileRequestData: CreateProfileRequestData,
        mainRequestParameters: MainRequestParameters
    ): Pair<Int?, BelteriaError?>
}
