package net.belteria.efa_push_plugin

import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.belteria.common.error.BelteriaError

/**
 * Runs an Async Controller method and sends its error back to flutter as JSON on the main Thread.
 */
internal class EfaPushPluginHandleResultClosure(
	private val method: suspend () -> BelteriaError?,
	private val result: MethodChannel.Result
) : suspend (CoroutineScope) -> Unit {

	override suspend fun invoke(scope: CoroutineScope) {
		// Runs in the caller's coroutine context, before switching threads, so slow Controller
		// work stays off the main thread.
		val e = method.invoke()
		withContext(Dispatchers.Main) {
			// A null error is sent as null, which signals success to flutter; otherwise the error
			// goes as JSON.
			result.success(e?.toJson())
		}
	}
}
