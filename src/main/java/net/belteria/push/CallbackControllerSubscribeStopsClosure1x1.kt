/*
 * Stores a finished error and passes it unchanged to the callback when this suspend block runs,
 * without using the given scope.
 */
package net.belteria.push

import kotlinx.coroutines.CoroutineScope
import net.belteria.common.error.BelteriaError

internal class CallbackControllerSubscribeStopsClosure1x1(
    private val callback: (BelteriaError) -> Unit,
    private val error: BelteriaError
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        callback(error)
    }
}
