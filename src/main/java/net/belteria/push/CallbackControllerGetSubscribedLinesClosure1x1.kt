/*
 * Holds a finished error and line list, and passes both to the callback only when this suspend
 * block is invoked.
 */
package net.belteria.push

import kotlinx.coroutines.CoroutineScope
import net.belteria.common.error.BelteriaError
import net.belteria.push.data.NotificationLine

internal class CallbackControllerGetSubscribedLinesClosure1x1(
    private val callback: (BelteriaError, List<NotificationLine>) -> Unit,
    private val result: Pair<BelteriaError, List<NotificationLine>>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The scope argument goes unused; the callback gets exactly the stored pair, unpacked in
        // order.
        callback(result.first, result.second)
    }
}
