/*
 * Stand-in of Flutter's Android embedding (the real one ships only with the Flutter SDK): just the
 * members the three plug-ins call, so that they compile and a host such as example/FlutterHost can
 * drive them without Dart. There is no codec: calls and events pass as plain Java objects.
 */
package io.flutter.embedding.engine.plugins.activity;

/** A plug-in that is told about the activity the engine is shown in. */
public interface ActivityAware {

    void onAttachedToActivity(ActivityPluginBinding binding);

    void onDetachedFromActivityForConfigChanges();

    void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding);

    void onDetachedFromActivity();
}
