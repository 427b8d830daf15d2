package net.belteria.push

import kotlinx.coroutines.CoroutineScope
import net.belteria.common.error.BelteriaError

/**
 * Hands the result of unsubscribing stops to the caller's callback.
 */
internal class CallbackControllerUnsubscribeStopsClosure1x1(
    private val callback: (BelteriaError) -> Unit,
    private val ret: BelteriaError
) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope is not used; the stored result is passed to the callback unchanged, once for each
     * invocation.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        callback(ret)
    }
}
