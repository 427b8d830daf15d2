/*
 * Holds a finished error-and-flag pair and hands it to the callback only when this suspend block
 * is invoked.
 */
package net.belteria.push

import kotlinx.coroutines.CoroutineScope
import net.belteria.common.error.BelteriaError

internal class CallbackControllerDeleteProfileSubscriptionClosure1x1(
    private val callback: (BelteriaError, Boolean) -> Unit,
    private val result: Pair<BelteriaError, Boolean>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The pair is unpacked in order, so the error comes first and the flag second.
        callback(result.first, result.second)
    }
}
