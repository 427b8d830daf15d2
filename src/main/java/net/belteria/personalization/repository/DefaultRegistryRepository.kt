/*
 * Wraps the registry provider's create-profile call: it logs the request, calls the provider and
 * turns each outcome into an Int/error pair. A provider-reported error is passed on alone. A
 * thrown exception becomes a CommonError with code -1. On every return path at most one half of
 * the pair is non-null, so callers test the error half first.
 */
package net.belteria.personalization.repository

import kotlin.Pair

import net.belteria.common.error.CommonError
import net.belteria.common.error.BelteriaError
import net.belteria.common.logger.Logger
import net.belteria.common.logger.Logging
import net.belteria.personalization.data.MainRequestParameters
import net.belteria.personalization.data.registry.create_profile.request.CreateProfileRequestData
import net.belteria.personalization.provider.network.DefaultRegistryNetworkProvider

class DefaultRegistryRepository(
    override val registryNetworkProvider: DefaultRegistryNetworkProvider
) : RegistryRepository {

    /**
     * Messages logged here go to the library-wide logger, and each also carries the class name as
     * its tag.
     */
    private val logger: Logger = Logging.logger("PersonalizationLib")

    /**
     * [postCreateProfile]
     * using [registryNetworkProvider]
     *
     * @property [accessToken] - [String]
     * @property [createProfileRequestData] - [CreateProfileRequestData]
     * @property [mainRequestParameters] - [MainRequestParameters]
     *
     * @return [Pair] object
     */

    override suspend fun postCreateProfile(
        accessToken: String,
        createProfileRequestData: CreateProfileRequestData,
        mainRequestParameters: MainRequestParameters
    ): Pair<Int?, BelteriaError?> {
        // The message is passed as a lambda, which leaves the logger to decide when to format the
        // request data and parameters.
        logger.trace("DefaultRegistryRepository") {
            "postCreateProfile with createProfileRequestData: $createProfileRequestData and parameters: $mainRequestParameters"
        }

        return try {
            val postCreatedProfile =
                registryNetworkProvider.postCreateProfile(
                    accessToken,
                    createProfileRequestData,
                    mainRequestParameters
                )

            // An error from the provider wins: any value it sent alongside is dropped, so the
            // caller never gets both halves set.
            if (postCreatedProfile.second != null) {
                logger.error("DefaultRegistryRepository") {
                    "Error (${postCreatedProfile.second}) on postCreateProfile method."
                }
                return Pair(null, postCreatedProfile.second)
            }

            logger.trace("DefaultRegistryRepository") { "registryNetworkProvider.postCreateProfile result: $postCreatedProfile" }
            // On success the provider's Int is passed on unchanged, and it may itself be null.
            Pair(postCreatedProfile.first, null)
        } catch (e: Exception) {
            // Exceptions from the provider are logged and mapped to a returned error, so this
            // suspend function reports them instead of throwing.
            logger.error("DefaultRegistryRepository") {
                e.message
                    ?: "Unknown error while requesting registryNetworkProvider.postCreateProfile method"
            }
            // This fallback differs from the logged one, so an exception without a message returns
            // a CommonError(-1, "Unknown Error").
            val errorMessage = e.message ?: "Unknown Error"
            return Pair(null, CommonError(-1, errorMessage))
        }
    }
}
