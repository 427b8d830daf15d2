/*
 * Stand-in of Flutter's Android embedding (the real one ships only with the Flutter SDK): just the
 * members the three plug-ins call, so that they compile and a host such as example/FlutterHost can
 * drive them without Dart. There is no codec: calls and events pass as plain Java objects.
 */
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

/** Hands the current activity to an {@link ActivityAware} plug-in. */
public class ActivityPluginBinding {
    /**
     * A class here, an interface in Flutter.
     */
    private final Activity activity;

    public ActivityPluginBinding(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }
}
