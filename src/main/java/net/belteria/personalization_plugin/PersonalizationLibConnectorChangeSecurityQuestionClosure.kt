/*
 * Runs one security-question change as a suspend closure. The JSON argument is parsed into
 * ChangeSecurityQuestionParameter, and the connector's personalizationController applies it for
 * userPropertyId. Only the resulting error, if any, is posted back to the Flutter result as JSON
 * on the UI thread.
 */
package net.belteria.personalization_plugin

import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import net.belteria.common.error.BelteriaError
import net.belteria.personalization.data.ChangeSecurityQuestionParameter

internal class PersonalizationLibConnectorChangeSecurityQuestionClosure internal constructor(
    private val changeSecurityQuestionParameterAsJson: String,
    private val personalizationLibConnector: PersonalizationLibConnector,
    private val userPropertyId: String,
    private val result: MethodChannel.Result
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val changeSecurityQuestionParameter =
            ChangeSecurityQuestionParameter.fromJson(changeSecurityQuestionParameterAsJson)
        // No payload comes back, only an error. It is null both when the controller returns none
        // and when personalizationController itself is null, so Flutter receives the same JSON in
        // both cases.
        val changeSecurityQuestionError = if (changeSecurityQuestionParameter == null) unreadableArgumentError("Security question")
            else personalizationLibConnector.personalizationController?.changeSecurityQuestion(
                userPropertyId,
                changeSecurityQuestionParameter
            )
        // Flutter expects Result calls on the platform main thread, so the reply goes through the
        // activity rather than being sent from the coroutine.
        personalizationLibConnector.activity?.runOnUiThread {
            postChangeSecurityQuestionResult(result, changeSecurityQuestionError)
        }
    }
}

private fun postChangeSecurityQuestionResult(
    result: MethodChannel.Result,
    changeSecurityQuestionError: BelteriaError?
) {
    result.success(
        JsonConverterHelper.convertErrorResultToJson(
            changeSecurityQuestionError
        )
    )
}
