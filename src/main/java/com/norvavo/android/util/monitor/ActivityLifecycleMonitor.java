/*
 * Counts the activities that are started and not yet stopped, and tells its listeners when that
 * count goes from 0 to 1 and from 1 to 0. It registers itself with the Application in its
 * constructor, so it hears only the lifecycle events that come after its creation. Of those
 * callbacks, only the start and stop events change the count.
 */
package com.norvavo.android.util.monitor;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The app's one lifecycle monitor: it counts started activities and calls its listeners, on the
 * main thread, when the count goes from 0 to 1 (foreground) and from 1 to 0 (background).
 */
@Singleton
public class ActivityLifecycleMonitor implements ActivityLifecycleMonitorInterface, Application.ActivityLifecycleCallbacks {

    /**
     * Iteration runs over a snapshot, so a listener can unregister itself during a callback.
     * Adding the same listener twice keeps a single entry.
     */
    private final CopyOnWriteArraySet<CallbackListener> listeners = new CopyOnWriteArraySet<CallbackListener>();
    /**
     * Changed only from the start and stop callbacks.
     */
    private int started;

    @Inject
    public ActivityLifecycleMonitor(Context context) {
        ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void register(CallbackListener listener) {
        listeners.add(listener);
    }

    @Override
    public void unregister(CallbackListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // The old value is compared: with two starts, the first sees 0 and notifies the listeners,
        // and the second sees 1 and does not.
        if (started++ == 0) {
            for (CallbackListener listener : listeners) {
                listener.wentToForeground();
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // The guard keeps the count at 0 when an activity started before registration stops. A
        // count of 2 drops to 1 silently, and a count of 1 drops to 0 and notifies the listeners.
        if (started > 0 && --started == 0) {
            for (CallbackListener listener : listeners) {
                listener.wentToBackground();
            }
        }
    }

    /**
     * The remaining callbacks do not affect the count.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
