/*
 * Stand-in of Flutter's Android embedding (the real one ships only with the Flutter SDK): just the
 * members the three plug-ins call, so that they compile and a host such as example/FlutterHost can
 * drive them without Dart. There is no codec: calls and events pass as plain Java objects.
 */
package io.flutter.plugin.common;

import java.util.Map;

/**
 * Connects channels to the host: a channel registers its handler under its name, and the host
 * looks the handler up to deliver a call or to start listening on an event channel.
 */
public interface BinaryMessenger {

    /** Registers the handler of a method channel; null removes it. */
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** The handler registered for a method channel, or null. */
    MethodChannel.MethodCallHandler getMethodCallHandler(String channel);

    /** Registers the handler of an event channel; null removes it. */
    void setStreamHandler(String channel, EventChannel.StreamHandler handler);

    /** The stream handlers by event-channel name. */
    Map<String, EventChannel.StreamHandler> getStreamHandlers();
}
