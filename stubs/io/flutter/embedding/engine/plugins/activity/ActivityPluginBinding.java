// Stand-in for the Flutter engine's activity binding (the host program, not served): it holds the
// activity and the new-intent listeners the engine hands each new intent to.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import io.flutter.plugin.common.PluginRegistry.NewIntentListener;

public class ActivityPluginBinding {
    private final Activity activity;
    private final List<NewIntentListener> newIntentListeners = new ArrayList<>();

    public ActivityPluginBinding(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    public void addOnNewIntentListener(NewIntentListener listener) {
        newIntentListeners.add(listener);
    }

    /** What the engine does with a new intent: each listener sees it until one consumes it. */
    public boolean onNewIntent(Intent intent) {
        for (NewIntentListener listener : newIntentListeners) {
            if (listener.onNewIntent(intent)) {
                return true;
            }
        }
        return false;
    }
}
