/*
 * Stand-in of Flutter's Android embedding (the real one ships only with the Flutter SDK): just the
 * members the three plug-ins call, so that they compile and a host such as example/FlutterHost can
 * drive them without Dart. There is no codec: calls and events pass as plain Java objects.
 */
package io.flutter.plugin.common;

/** A named stream of events to Dart; the host starts it by calling the handler's onListen. */
public class EventChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setStreamHandler(StreamHandler handler) {
        messenger.setStreamHandler(name, handler);
    }

    /** Starts and stops the stream when Dart listens and cancels. */
    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    /** Where the plug-in puts its events. */
    public interface EventSink {
        void success(Object event);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void endOfStream();
    }
}
