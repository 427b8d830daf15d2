package net.belteria.personalization.data.registry.create_profile.request

import kotlinx.serialization.Serializable

/**
 * What creating a profile sends: the id token of the sign-in and the provider that issued it.
 */
@Serializable
data class CreateProfileRequestData(val idToken: String, val provider: String)
