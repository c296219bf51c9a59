package com.norvavo.android.util.monitor;

/**
 * Tells listeners when the app goes to the foreground (its first activity starts) and to the
 * background (its last activity stops).
 */
public interface ActivityLifecycleMonitorInterface {

    interface CallbackListener {
        void wentToForeground();

        void wentToBackground();
    }

    /**
     * Registering a registered listener again has no effect.
     */
    void register(CallbackListener listener);

    void unregister(CallbackListener listener);

    /**
     * A monitor that never calls its listeners.
     */
    ActivityLifecycleMonitorInterface NULL = new ActivityLifecycleMonitorInterface() {
        @Override
        public void register(CallbackListener listener) {
        }

        @Override
        public void unregister(CallbackListener listener) {
        }
    };
}
