/*
 * Runs one change-password request as a suspend closure. It parses the JSON argument into
 * ChangePasswordData and asks the connector's personalizationController to change the password. It
 * then answers the Flutter MethodChannel result on the UI thread, through the connector's
 * activity, with JSON built from the outcome and error pair.
 */
package net.belteria.personalization_plugin

import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import net.belteria.common.error.BelteriaError
import net.belteria.personalization.data.ChangePasswordData
import net.belteria.personalization.data.ChangePasswordDataResult

internal class PersonalizationLibConnectorChangePasswordClosure internal constructor(
    private val changePasswordDataAsJson: String,
    private val personalizationLibConnector: PersonalizationLibConnector,
    private val result: MethodChannel.Result
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val changePasswordData = ChangePasswordData.fromJson(changePasswordDataAsJson)
        // An unparseable argument yields a pair with no outcome and an error. A null controller
        // makes the safe call, and so the whole pair, null, which the poster below forwards as two
        // nulls.
        val changePasswordDataResultPair = if (changePasswordData == null) Pair(null, unreadableArgumentError("Change password data"))
            else personalizationLibConnector.personalizationController?.changePassword(
                changePasswordData
            )
        personalizationLibConnector.activity?.runOnUiThread {
            postChangePasswordResult(result, changePasswordDataResultPair)
        }
    }
}

private fun postChangePasswordResult(
    result: MethodChannel.Result,
    changePasswordDataResultPair: Pair<ChangePasswordDataResult?, BelteriaError?>?
) {
    result.success(
        JsonConverterHelper.convertChangePasswordResultToJson(
            changePasswordDataResultPair?.first,
            changePasswordDataResultPair?.second
        )
    )
}
