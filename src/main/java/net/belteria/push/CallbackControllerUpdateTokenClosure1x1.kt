package net.belteria.push

import kotlinx.coroutines.CoroutineScope
import net.belteria.common.error.BelteriaError

/**
 * Hands the result of a token update to the caller's callback.
 */
internal class CallbackControllerUpdateTokenClosure1x1(
    private val callback: (BelteriaError) -> Unit,
    private val error: BelteriaError
) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope is not used; the stored error is passed to the callback unchanged, once for each
     * invocation.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        callback(error)
    }
}
