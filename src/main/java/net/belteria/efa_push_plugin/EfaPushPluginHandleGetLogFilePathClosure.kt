package net.belteria.efa_push_plugin

import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.belteria.push.ControllerFactory

/**
 * Sends the list of paths to the log files, that are created by the [ControllerFactory],
 * back to flutter on the main Thread.
 */
internal class EfaPushPluginHandleGetLogFilePathClosure(
	private val result: MethodChannel.Result,
	private val plugin: EfaPushPlugin
) : suspend (CoroutineScope) -> Unit {

	/**
	 * The scope parameter is not used; the class only needs the suspend function type so it can be
	 * launched as a coroutine body.
	 */
	override suspend fun invoke(scope: CoroutineScope) {
		// MethodChannel.Result must be answered on the platform main thread, so the reply is
		// switched there.
		withContext(Dispatchers.Main) {
			result.success(ControllerFactory.getLogFilePaths(plugin.context))
		}
	}
}
