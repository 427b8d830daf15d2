/*
 * Connects a Flutter method channel named "efa_push_plugin" to a push-notification Controller, so
 * Dart code can register tokens, manage line and stop subscriptions, read the profile and fetch
 * log files. onMethodCall sends each call by name to a handler. The handler decodes the arguments,
 * which arrive as a map, a bare string or a JSON string, and runs the controller work in a
 * GlobalScope coroutine on Dispatchers.IO. It then reports back on the main thread. "init" must
 * run before any handler that touches pushController, and onAttachedToEngine must run before
 * "init" because it supplies the context. Failures reach Dart with the code "BelteriaError", and
 * lists and the profile come back as JSON strings.
 */
package net.belteria.efa_push_plugin

import android.app.Activity
import android.content.Context
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import net.belteria.common.error.BelteriaError
import net.belteria.push.Controller
import net.belteria.push.ControllerFactory
import net.belteria.push.data.NotificationLine
import net.belteria.push.data.NotificationStop
import net.belteria.push.data.Profile

class EfaPushPlugin : FlutterPlugin, MethodCallHandler, ActivityAware {

    /**
     * Assigned only in handleInit, but every handler except init and setConsoleLoggingEnabled
     * reads it, so calling them before "init" throws on access to an uninitialized lateinit
     * property.
     */
    private lateinit var pushController: Controller
    private lateinit var channel: MethodChannel
    /**
     * Read only by handleGetLogFilePath to post its result on the UI thread; the detach callbacks
     * leave it set.
     */
    private lateinit var activity: Activity
    /**
     * The application context from the engine binding, later passed to ControllerFactory.create in
     * handleInit.
     */
    lateinit var context: Context

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    override fun onDetachedFromActivity() {
        // no-op
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    override fun onDetachedFromActivityForConfigChanges() {
        // no-op
    }

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "efa_push_plugin")
        channel.setMethodCallHandler(this)
        context = flutterPluginBinding.applicationContext
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        // Any method name not listed falls through to notImplemented, so new Dart calls need a
        // branch here.
        when (call.method) {
            "init" -> handleInit(call, result)
            "updateToken" -> handleUpdateToken(call, result)
            "subscribeStops" -> handleSubscribeStops(call, result)
            "subscribeLines" -> handleSubscribeLines(call, result)
            "getSubscribedLines" -> handleGetSubscribedLines(result)
            "getSubscribedStops" -> handleGetSubscribedStops(result)
            "unsubscribeLines" -> handleUnsubscribeLines(call, result)
            "unsubscribeStops" -> handleUnsubscribeStops(call, result)
            "getProfile" -> handleGetProfile(result)
            "deleteProfileSubscription" -> handleDeleteProfileSubscription(result)
            "getLogFilePaths" -> handleGetLogFilePath(result)
            "setConsoleLoggingEnabled" -> handleSetConsoleLoggingEnabled(call, result)
            else -> {
                result.notImplemented()
            }
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    private fun handleInit(call: MethodCall, result: Result) {
        // Unchecked casts: a missing key or a value of the wrong type throws right here, before
        // any result is sent.
        val args = call.arguments as Map<String, Any>
        val baseUrl = args["baseUrl"] as String
        val channel = args["channel"] as String
        val isDebugMode = args["isDebugMode"] as Boolean
        // The logging flag is applied before the controller is created, so create already runs
        // with it.
        ControllerFactory.setConsoleLoggingEnabled(isDebugMode)
        // Calling "init" again replaces the controller with a new one built from the new
        // arguments.
        this.pushController = ControllerFactory.create(baseUrl, channel, context)
        result.success(null)
    }

    private fun handleSetConsoleLoggingEnabled(call: MethodCall, result: Result) {
        val args = call.arguments as Map<String, Any>
        val isDebugMode = args["isDebugMode"] as Boolean
        ControllerFactory.setConsoleLoggingEnabled(isDebugMode)
        result.success(null)
    }

    private fun handleGetLogFilePath(result: Result) {
        // Unlike the other handlers, this one returns to the UI thread through
        // activity.runOnUiThread rather than withContext(Dispatchers.Main), so it depends on an
        // attached activity.
        GlobalScope.launch(Dispatchers.IO) {
            val logFiles = pushController.getLogFileUrls()

            // Convert the file URLs into plain file paths.
            val logFilePaths = logFiles.map {
                url: URL ->
                    val file = java.io.File(url.toURI())
                    file.absolutePath
            }

            activity.runOnUiThread {
                result.success(logFilePaths)
            }
        }
    }

    private fun handleUpdateToken(call: MethodCall, result: Result) {
        // Here the arguments are the raw token string, not a map.
        val token = call.arguments as String
        handleResultBelteriaError(result) {
            val profile = pushController.profile
            // Three cases: with no profile the token registers a new one; if the profile's
            // reference already equals the token, returning null reports success without calling
            // the controller; otherwise the stored token is updated. Example: a profile with
            // reference "a" and token "b" leads to updateToken("b").
            if (profile == null) {
                pushController.register(token)
            } else if (profile.reference == token) {
                null
            } else {
                pushController.updateToken(token)
            }
        }
    }

    private fun handleSubscribeStops(call: MethodCall, result: Result) {
        // Decoding happens on the calling thread before the coroutine starts, so malformed JSON
        // throws here and no result is sent.
        val stops = Json.decodeFromString<List<NotificationStop>>(call.arguments as String)
        handleResultBelteriaError(result) {
            pushController.subscribeStops(stops)
        }
    }

    private fun handleSubscribeLines(call: MethodCall, result: Result) {
        val lines = Json.decodeFromString<List<NotificationLine>>(call.arguments as String)
        handleResultBelteriaError(result) {
            pushController.subscribeLines(lines)
        }
    }

    private fun handleGetSubscribedLines(result: Result) {
        handleResultPairBelteriaErrorNotificationLine(result) {
            pushController.getSubscribedLines()
        }
    }

    private fun handleGetSubscribedStops(result: Result) {
        handleResultPairBelteriaErrorNotificationStop(result) {
            pushController.getSubscribedStops()
        }
    }

    private fun handleUnsubscribeLines(call: MethodCall, result: Result) {
        // Expects a JSON array of numbers such as "[1,2]", which gives ids 1 and 2.
        val ids = Json.decodeFromString<List<Long>>(call.arguments as String)
        handleResultBelteriaError(result) {
            pushController.unsubscribeLines(ids)
        }
    }

    private fun handleUnsubscribeStops(call: MethodCall, result: Result) {
        val ids = Json.decodeFromString<List<Long>>(call.arguments as String)
        handleResultBelteriaError(result) {
            pushController.unsubscribeStops(ids)
        }
    }

    private fun handleGetProfile(result: Result) {
        handleResultProfile(result) {
            pushController.profile
        }
    }

    private fun handleDeleteProfileSubscription(result: Result) {
        handleResultPairBelteriaErrorDeleteSubscriptionSuccessStatus(result) {
            pushController.deleteProfileSubscription()
        }
    }

    // Runs the controller call off the main thread and reports its outcome on the main thread.
    private fun handleResultBelteriaError(result: Result, method: suspend () -> BelteriaError?) {
        // GlobalScope coroutines are not tied to the plugin's lifecycle, so they keep running
        // after the engine detaches.
        GlobalScope.launch(Dispatchers.IO) {
            val error = method()
            withContext(Dispatchers.Main) {
                if (error == null) {
                    result.success(null)
                } else {
                    // Every failure uses the same "BelteriaError" code and carries the error's
                    // toString() as the message, with no details object.
                    result.error("BelteriaError", error.toString(), null)
                }
            }
        }
    }

    private fun handleResultPairBelteriaErrorNotificationLine(
        result: Result,
        method: suspend () -> Pair<BelteriaError?, List<NotificationLine>?>
    ) {
        GlobalScope.launch(Dispatchers.IO) {
            val (error, lines) = method()
            withContext(Dispatchers.Main) {
                if (error == null) {
                    // A null list with no error is reported as success(null); otherwise Dart
                    // receives a JSON string it must decode itself.
                    result.success(lines?.let { Json.encodeToString(it) })
                } else {
                    result.error("BelteriaError", error.toString(), null)
                }
            }
        }
    }

    private fun handleResultPairBelteriaErrorNotificationStop(
        result: Result,
        method: suspend () -> Pair<BelteriaError?, List<NotificationStop>?>
    ) {
        GlobalScope.launch(Dispatchers.IO) {
            val (error, stops) = method()
            withContext(Dispatchers.Main) {
                if (error == null) {
                    result.success(stops?.let { Json.encodeToString(it) })
                } else {
                    result.error("BelteriaError", error.toString(), null)
                }
            }
        }
    }

    private fun handleResultProfile(result: Result, method: suspend () -> Profile?) {
        GlobalScope.launch(Dispatchers.IO) {
            val profile = method()
            withContext(Dispatchers.Main) {
                // There is no error path here: a missing profile simply comes back as null.
                result.success(profile?.let { Json.encodeToString(it) })
            }
        }
    }

    private fun handleResultPairBelteriaErrorDeleteSubscriptionSuccessStatus(
        result: Result,
        method: suspend () -> Pair<BelteriaError?, Boolean>
    ) {
        GlobalScope.launch(Dispatchers.IO) {
            val (error, success) = method()
            withContext(Dispatchers.Main) {
                if (error == null) {
                    // The Boolean goes through the channel as is, not as JSON, unlike the list and
                    // profile results.
                    result.success(success)
                } else {
                    result.error("BelteriaError", error.toString(), null)
                }
            }
        }
    }
}
