package example

import android.app.Activity
import android.os.Looper
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.util.Base64
import java.util.concurrent.atomic.AtomicReference
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import net.belteria.efa_push_plugin.EfaPushPlugin
import net.belteria.personalization_plugin.PersonalizationPlugin
import net.belteria.ticket_plugin.TicketPlugin
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The plug-ins that Flutter's registrant creates, in its order. */
@OptIn(InternalSerializationApi::class)
fun createPlugins(): List<FlutterPlugin> = listOf(
    EfaPushPlugin(),
    PersonalizationPlugin(),
    TicketPlugin(),
)

/** The answer to one call: [kind] is "success", "error", "notImplemented" or "no reply". */
data class Reply(val kind: String, val value: Any? = null, val code: String? = null, val details: Any? = null) {
    override fun toString(): String = when (kind) {
        "success" -> "success $value"
        "error" -> "error $code $value $details"
        else -> kind
    }
}

/**
 * Flutter's part on an Activity that Robolectric builds: attaches every plug-in to a new engine as
 * the registrant does, listens on every event channel and sends calls, idling the main looper
 * while it waits. [events] holds "<event channel> event <value>" lines as they arrive.
 */
class PluginHost(activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()) {
    val engine = FlutterEngine()
    val events: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    /**
     * Each plug-in is attached to the engine before its activity, as the registrant does. The
     * stream handlers it registers there must exist before the listening loop below runs.
     */
    init {
        for (plugin in createPlugins()) {
            plugin.onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(activity.applicationContext, engine))
            (plugin as? ActivityAware)?.onAttachedToActivity(ActivityPluginBinding(activity))
        }
        // Every registered event channel gets onListen with null arguments, so events are recorded
        // from the first call on.
        engine.dartExecutor.streamHandlers.forEach { (name, handler) ->
            handler.onListen(null, object : EventChannel.EventSink {
                override fun success(event: Any?) { events.add("$name event $event") }
                override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) {
                    events.add("$name event error $errorCode $errorMessage $errorDetails")
                }
                override fun endOfStream() { events.add("$name event endOfStream") }
            })
        }
    }

    /** Sends one call and waits up to [timeoutMs] for its reply. */
    fun call(channel: String, method: String, arguments: Any? = null, timeoutMs: Long = 10_000): Reply {
        // The reply may be set on another thread while idleUntil polls, so it is held atomically.
        val reply = AtomicReference<Reply>()
        // A channel with no handler is answered as an unknown method would be, without any
        // waiting.
        val handler = engine.dartExecutor.getMethodCallHandler(channel) ?: return Reply("notImplemented")
        try {
            handler.onMethodCall(MethodCall(method, arguments), object : MethodChannel.Result {
                override fun success(result: Any?) { reply.set(Reply("success", result)) }
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                    reply.set(Reply("error", errorMessage, errorCode, errorDetails))
                }
                override fun notImplemented() { reply.set(Reply("notImplemented")) }
            })
        } catch (e: RuntimeException) {
            // As Flutter's channel does, a handler that throws is answered with the code "error".
            return Reply("error", e.message, "error")
        }
        // A handler may answer later from a task posted to the main looper. Idling runs those
        // tasks until the reply is in or the time is up.
        idleUntil(timeoutMs) { reply.get() != null }
        // A handler that never answers gives "no reply" after timeoutMs, not an exception.
        return reply.get() ?: Reply("no reply")
    }

    /** Idles the main looper until 2 s pass with no new event (at once when nothing listens). */
    fun settle() {
        // Without listeners no event can arrive, so waiting would only cost 2 s.
        if (engine.dartExecutor.streamHandlers.isEmpty()) return
        // Each round waits up to 2 s for one more event, and a round with none ends the loop.
        // Events at 0.5 s and 1.5 s give two short rounds, then a quiet one: about 3.5 s in all.
        do {
            val seen = events.size
            idleUntil(2_000) { events.size != seen }
        } while (events.size != seen)
    }

    private fun idleUntil(timeoutMs: Long, done: () -> Boolean) {
        // The deadline is wall-clock time, which idling does not move. Each pass runs what is
        // queued on the main looper, then sleeps 5 ms so other threads can post more.
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }
}

/** Turns JSON into what Flutter's codec hands a plug-in. */
fun toCodec(json: JsonElement): Any? = when (json) {
    is JsonNull -> null
    is JsonObject -> json["\$bytes"]?.takeIf { json.size == 1 }?.let { Base64.getDecoder().decode(it.jsonPrimitive.content) }
        ?: json.mapValuesTo(HashMap()) { toCodec(it.value) }
    is JsonArray -> json.mapTo(ArrayList()) { toCodec(it) }
    is JsonPrimitive -> when {
        // Strings are tested first, so a quoted "true" or "1" stays a String.
        json.isString -> json.content
        json.booleanOrNull != null -> json.booleanOrNull
        // Integers that fit in 32 bits become Int and larger ones Long, as Flutter's standard
        // codec delivers them: 7 gives Int 7, while 3000000000 gives Long.
        json.longOrNull != null -> json.longOrNull!!.let { if (it in Int.MIN_VALUE..Int.MAX_VALUE) it.toInt() else it }
        else -> json.content.toDouble()
    }
}

/**
 * The app without Dart: `mvn -q test -Dtest=FlutterHost -Dcalls=<file>` sends each line of the
 * calls file ({"channel", "method", "arguments"}) in order and prints every reply and event.
 */
@RunWith(RobolectricTestRunner::class)
class FlutterHost {
    @Test
    fun run() {
        // The calls file is required; without -Dcalls the test fails with this message.
        val calls = File(requireNotNull(System.getProperty("calls")) { "Run with -Dcalls=<file>" })
        val host = PluginHost()
        // Blank lines are skipped. Every other line must be one JSON object, or parsing throws.
        for (line in calls.readLines().filter { it.isNotBlank() }) {
            val call = Json.parseToJsonElement(line).jsonObject
            val channel = call.getValue("channel").jsonPrimitive.content
            val method = call.getValue("method").jsonPrimitive.content
            // Without an "arguments" key the call carries null arguments.
            println("$channel $method -> ${host.call(channel, method, call["arguments"]?.let(::toCodec))}")
            host.settle()
            // Printing and clearing under the list's lock keeps an event that arrives meanwhile
            // from being cleared unprinted.
            synchronized(host.events) { host.events.forEach(::println); host.events.clear() }
        }
    }
}
