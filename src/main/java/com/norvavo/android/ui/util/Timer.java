/*
 * Measures elapsed wall-clock milliseconds between start and stop, logging them at debug level
 * under the tag TIMER.
 */
package com.norvavo.android.ui.util;

import android.util.Log;

public class Timer {
    long start;

    public void start() {
        start = System.currentTimeMillis();
    }

    public void stop(String opt) {
        Log.d("TIMER", String.format("%s timer says: %d", opt, System.currentTimeMillis() - start));
        start = 0;
    }
}
