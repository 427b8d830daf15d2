/*
 * Holds a finished error and stop list, and passes both to the callback only when this suspend
 * block is invoked.
 */
package net.belteria.push

import kotlinx.coroutines.CoroutineScope
import net.belteria.common.error.BelteriaError
import net.belteria.push.data.NotificationStop

internal class CallbackControllerGetSubscribedStopsClosure1x1(
    private val callback: (BelteriaError, List<NotificationStop>) -> Unit,
    private val result: Pair<BelteriaError, List<NotificationStop>>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The scope argument goes unused; the callback gets exactly the stored pair, unpacked in
        // order.
        callback(result.first, result.second)
    }
}
