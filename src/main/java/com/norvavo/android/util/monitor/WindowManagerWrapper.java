package com.norvavo.android.util.monitor;

import android.view.View;

import com.norvavo.android.log.LibLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads the root views of this process's windows from the framework's window manager.
 */
public class WindowManagerWrapper {

    private static final String TAG = WindowManagerWrapper.class.getSimpleName();

    /**
     * @return the windows' root views in z-order, the top one last; empty when they cannot be read
     */
    public List<View> extractViewsFromWindow() {
        try {
            Class<?> global = Class.forName("android.view.WindowManagerGlobal");
            Object instance = global.getMethod("getInstance").invoke(null);
            Field field = global.getDeclaredField("mViews");
            field.setAccessible(true);
            Object views = field.get(instance);
            if (views instanceof View[]) {
                return new ArrayList<View>(Arrays.asList((View[]) views));
            }
            @SuppressWarnings("unchecked") List<View> list = (List<View>) views;
            return new ArrayList<View>(list);
        } catch (Exception e) {
            LibLog.w(TAG, "Window views cannot be read: " + e);
            return new ArrayList<View>();
        }
    }
}
