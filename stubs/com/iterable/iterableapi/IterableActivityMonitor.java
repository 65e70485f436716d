// Part of the engagement SDK's small working replacement (not served): follows which activity is
// in the foreground through the application's lifecycle callbacks.
package com.iterable.iterableapi;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

/**
 * Keeps the resumed activity until its pause, via application lifecycle callbacks the caller
 * registers.
 */
public class IterableActivityMonitor {
    private static final IterableActivityMonitor instance = new IterableActivityMonitor();

    /**
     * Held strongly here, while the real monitor keeps a weak reference.
     */
    Activity currentActivity;

    private final Application.ActivityLifecycleCallbacks callbacks = new Application.ActivityLifecycleCallbacks() {
        @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
        @Override public void onActivityStarted(Activity activity) { }
        @Override public void onActivityResumed(Activity activity) { currentActivity = activity; }
        @Override public void onActivityPaused(Activity activity) { currentActivity = null; }
        @Override public void onActivityStopped(Activity activity) { }
        @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
        @Override public void onActivityDestroyed(Activity activity) { }
    };

    public static IterableActivityMonitor getInstance() {
        return instance;
    }

    public void registerLifecycleCallbacks(Context context) {
        ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(callbacks);
    }

    public void unregisterLifecycleCallbacks(Context context) {
        ((Application) context.getApplicationContext()).unregisterActivityLifecycleCallbacks(callbacks);
    }
}
