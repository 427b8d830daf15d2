/*
 * Runs one user-profile update as a suspend closure. It parses the JSON argument into UserProfile
 * and has the connector's personalizationController update the profile with the given id. It then
 * posts the error-only outcome as JSON to the Flutter result on the UI thread.
 */
package net.belteria.personalization_plugin

import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import net.belteria.common.error.BelteriaError
import net.belteria.personalization.data.UserProfile

internal class PersonalizationLibConnectorUpdateUserProfileClosure internal constructor(
    private val userProfileAsJson: String,
    private val personalizationLibConnector: PersonalizationLibConnector,
    private val id: String,
    private val result: MethodChannel.Result
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val userProfile = UserProfile.fromJson(userProfileAsJson)
        // A failed parse never reaches the controller. A null controller yields a null error, just
        // like a controller that reports none.
        val updateUserProfileError = if (userProfile == null) unreadableArgumentError("User profile")
            else personalizationLibConnector.personalizationController?.updateUserProfile(id, userProfile)
        personalizationLibConnector.activity?.runOnUiThread {
            postUpdateUserProfileResult(result, updateUserProfileError)
        }
    }
}

private fun postUpdateUserProfileResult(
    result: MethodChannel.Result,
    updateUserProfileError: BelteriaError?
) {
    result.success(
        JsonConverterHelper.convertErrorResultToJson(
            updateUserProfileError
        )
    )
}
