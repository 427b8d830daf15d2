/*
 * Sends the registry's create-profile call: it wraps the given CreateProfileRequestData in a
 * registry request, runs it against the base URL from MainRequestParameters with the access token,
 * and returns the response value as an Int alongside any error. The endpoint path comes from
 * baseEndpoint inherited from RegistryNetworkProvider.
 */
package net.belteria.personalization.provider.network

import net.belteria.common.error.BelteriaError
import net.belteria.common.http.base.Request
import net.belteria.common.logger.Logging
import net.belteria.personalization.data.MainRequestParameters
import net.belteria.personalization.data.registry.create_profile.request.CreateProfileRequestData
import net.belteria.personalization.http.requests.registry.PostRegistryCreateProfileRequest

class DefaultRegistryNetworkProvider : RegistryNetworkProvider(){

    private val logger = Logging.logger("DefaultRegistryNetworkProvider")

    override suspend fun postCreateProfile( accessToken: String, postCreateProfileRequestData: CreateProfileRequestData,
                                            mainRequestParameters: MainRequestParameters ): Pair<Int?, BelteriaError?> {

        val request: Request<CreateProfileRequestData, Int> =
            PostRegistryCreateProfileRequest(
                baseEndpoint = baseEndpoint.trim(),
                dto = postCreateProfileRequestData
            )

        // The Request type arguments above make result.data an Int, which becomes the first half
        // of the returned pair.
        val result = request.run(baseUrl = mainRequestParameters.baseUrl, accessToken = accessToken)

        return Pair(result.data,result.error())
    }

}
