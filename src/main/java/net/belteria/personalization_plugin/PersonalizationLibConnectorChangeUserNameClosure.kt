/*
 * Runs one user-name change as a suspend closure. The JSON argument is parsed into
 * ChangeUserNameData and passed to the connector's personalizationController. The returned result
 * and error pair is then converted to JSON and delivered to the Flutter MethodChannel result on
 * the UI thread, through the connector's activity.
 */
package net.belteria.personalization_plugin

import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import net.belteria.common.error.BelteriaError
import net.belteria.personalization.data.ChangeUserNameData
import net.belteria.personalization.data.ChangeUserNameResult

internal class PersonalizationLibConnectorChangeUserNameClosure internal constructor(
    private val changeUserNameAsJson: String,
    private val personalizationLibConnector: PersonalizationLibConnector,
    private val result: MethodChannel.Result
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val changeUserNameParameter = ChangeUserNameData.fromJson(changeUserNameAsJson)
        // A failed parse gives a null result with an error. A null controller turns the whole pair
        // null, and postChangeUserNameResult then sends both parts as null.
        val changeUserNameResultPair = if (changeUserNameParameter == null) Pair(null, unreadableArgumentError("Change user name data"))
            else personalizationLibConnector.personalizationController?.changeUserName(changeUserNameParameter)
        personalizationLibConnector.activity?.runOnUiThread {
            postChangeUserNameResult(result, changeUserNameResultPair)
        }
    }
}

private fun postChangeUserNameResult(
    result: MethodChannel.Result,
    changeUserNameResultPair: Pair<ChangeUserNameResult?, BelteriaError?>?
) {
    result.success(
        JsonConverterHelper.convertChangeUserNameResultToJson(
            changeUserNameResultPair?.first,
            changeUserNameResultPair?.second
        )
    )
}
