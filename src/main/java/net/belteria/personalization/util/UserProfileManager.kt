/*
 * Wraps the personalization server's profile endpoints. Each method builds one request object,
 * runs it against mainRequestParameters.baseUrl with the caller's access token, and returns what
 * that single run reports. The class holds no state, so the calls are independent and may run in
 * any order. updateUserProfile and changeSecurityQuestion return only the error and pass the token
 * as BearerTokenAuth. The other methods pair the decoded data with the error and pass accessToken
 * by name.
 */
package net.belteria.personalization.util

import net.belteria.common.error.BelteriaError
import net.belteria.common.http.auth.BearerTokenAuth
import net.belteria.personalization.data.ChangePasswordData
import net.belteria.personalization.data.ChangePasswordDataResult
import net.belteria.personalization.data.ChangeSecurityQuestionParameter
import net.belteria.personalization.data.ChangeUserNameData
import net.belteria.personalization.data.ChangeUserNameResult
import net.belteria.personalization.data.DeleteUserProfileResponse
import net.belteria.personalization.data.MainRequestParameters
import net.belteria.personalization.data.UserProfile
import net.belteria.personalization.data.UserStatus
import net.belteria.personalization.http.requests.profile.ChangePasswordRequest
import net.belteria.personalization.http.requests.profile.ChangeSecurityQuestionRequest
import net.belteria.personalization.http.requests.profile.ChangeUserNameRequest
import net.belteria.personalization.http.requests.profile.DeleteUserProfileRequest
import net.belteria.personalization.http.requests.profile.GetUserProfileRequest
import net.belteria.personalization.http.requests.profile.GetUserStatusRequest
import net.belteria.personalization.http.requests.profile.UpdateUserProfileRequest

/**
 * The profile calls of the personalization server. Each returns the server's answer or the error
 * of the request (null on success), never throws.
 */
class UserProfileManager {

    /** The user's profile; null without error while the user has none. */
    suspend fun startUserProfileRequest(
        accessToken: String,
        mainRequestParameters: MainRequestParameters
    ): Pair<UserProfile?, BelteriaError?> {
        // Only the first entry of the answer's profile list is returned; any further entries are
        // dropped. A missing answer, a missing list or an empty list all give a null profile, and
        // the request's error is passed along unchanged beside it.
        val result = GetUserProfileRequest().run(baseUrl = mainRequestParameters.baseUrl, accessToken = accessToken)
        return Pair(result.data?.profiles?.firstOrNull(), result.error())
    }

    /**
     * The status and the error are returned exactly as the request reports them, without checking
     * one against the other.
     */
    suspend fun startUserStatusRequest(
        accessToken: String,
        mainRequestParameters: MainRequestParameters
    ): Pair<UserStatus?, BelteriaError?> {
        val result = GetUserStatusRequest().run(baseUrl = mainRequestParameters.baseUrl, accessToken = accessToken)
        return Pair(result.data, result.error())
    }

    /** Deletes the profile of the user with this name and password, for the configured client. */
    suspend fun startDeleteUserProfileRequest(
        name: String,
        password: String,
        accessToken: String,
        mainRequestParameters: MainRequestParameters
    ): Pair<DeleteUserProfileResponse?, BelteriaError?> {
        // The payload carries the name and password together with mainRequestParameters.client, in
        // addition to the bearer access token.
        val request = DeleteUserProfileRequest(
            DeleteUserProfileRequest.Payload(name = name, password = password, client = mainRequestParameters.client)
        )
        val result = request.run(baseUrl = mainRequestParameters.baseUrl, accessToken = accessToken)
        return Pair(result.data, result.error())
    }

    /**
     * Any answer body is discarded: null means the update succeeded, and otherwise the request's
     * error is returned.
     */
    suspend fun updateUserProfile(
        accessToken: String,
        id: String,
        userProfile: UserProfile,
        mainRequestParameters: MainRequestParameters
    ): BelteriaError? =
        UpdateUserProfileRequest(id, userProfile).run(mainRequestParameters.baseUrl, BearerTokenAuth(accessToken)).error()

    /**
     * The change data is sent as given; the server's result and the request error come back side
     * by side.
     */
    suspend fun changePassword(
        accessToken: String,
        changePasswordData: ChangePasswordData,
        mainRequestParameters: MainRequestParameters
    ): Pair<ChangePasswordDataResult?, BelteriaError?> {
        val result = ChangePasswordRequest(changePasswordData).run(baseUrl = mainRequestParameters.baseUrl, accessToken = accessToken)
        return Pair(result.data, result.error())
    }

    /**
     * Works like changePassword, with the user-name request and its result type.
     */
    suspend fun changeUserName(
        accessToken: String,
        changeUserNameData: ChangeUserNameData,
        mainRequestParameters: MainRequestParameters
    ): Pair<ChangeUserNameResult?, BelteriaError?> {
        val result = ChangeUserNameRequest(changeUserNameData).run(baseUrl = mainRequestParameters.baseUrl, accessToken = accessToken)
        return Pair(result.data, result.error())
    }

    /**
     * userPropertyId goes to the request together with the new parameter. As with
     * updateUserProfile, only the error is returned.
     */
    suspend fun changeSecurityQuestion(
        accessToken: String,
        userPropertyId: String,
        changeSecurityQuestionParameter: ChangeSecurityQuestionParameter,
        mainRequestParameters: MainRequestParameters
    ): BelteriaError? =
        ChangeSecurityQuestionRequest(userPropertyId, changeSecurityQuestionParameter)
            .run(mainRequestParameters.baseUrl, BearerTokenAuth(accessToken)).error()
}
