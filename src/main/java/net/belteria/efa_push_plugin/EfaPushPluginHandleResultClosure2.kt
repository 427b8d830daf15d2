package net.belteria.efa_push_plugin

import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import net.belteria.common.error.BelteriaError
import net.belteria.push.data.NotificationLine

/**
 * Runs a Controller method and sends the Pair of Error and List of [NotificationLine]
 * back to flutter as JSON on the main Thread.
 */
internal class EfaPushPluginHandleResultClosure2(
	private val method: suspend () -> Pair<BelteriaError?, List<NotificationLine>?>,
	private val result: MethodChannel.Result
) : suspend (CoroutineScope) -> Unit {

	override suspend fun invoke(scope: CoroutineScope) {
		// Both the error and the list may be null; the pair is serialized as it is.
		val pair = method.invoke()
		withContext(Dispatchers.Main) {
			// The Pair is encoded with kotlinx serialization as an object with "first" and
			// "second" fields, so flutter must read those keys.
			result.success(Json.encodeToString(pair))
		}
	}
}
