/*
 * Holds one process-wide Guice injector, built from ApplauseModule and optionally overridden by a
 * caller's module, and forwards lookups to it through static methods. An init method must run
 * first, because every forwarding method dereferences the static field. Only getInstance(Class)
 * has a pre-init fallback, and it returns a no-op logger or crash reporter. Calling init again
 * replaces the injector, and singletons created by the old injector are not shared with the new
 * one.
 */
package com.norvavo.android.inject;

import android.content.Context;

import com.norvavo.android.config.Configuration;
import com.norvavo.android.exception.CaughtExceptionInterface;
import com.norvavo.android.log.LoggerInterface;

import com.google.inject.Binding;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.MembersInjector;
import com.google.inject.Module;
import com.google.inject.Provider;
import com.google.inject.TypeLiteral;
import com.google.inject.util.Modules;

import java.util.List;
import java.util.Map;

/**
 * A simple wrapper class for the static application level injector for all external components that want to use Google Guice.
 */
public class AppInjector {

    /**
     * Null until an init method runs, and each init call overwrites it.
     */
    static Injector appInjector;

    /**
     * We don't instantiate this class.
     */
    private AppInjector() {
    }

    /**
     * Initializes the injector, with the optional custom module
     */
    public static void init(Context context, Configuration configuration, Module androidModule) {
        // A null custom module falls back to the base bindings alone.
        if (androidModule == null) {
            init(context, configuration);
        } else {
            // Modules.override lets a binding in androidModule replace the one ApplauseModule
            // gives for the same key. Without it, the two bindings would be rejected as
            // duplicates.
            appInjector = Guice.createInjector(Modules.override(new ApplauseModule(context, configuration)).with(androidModule));
        }
    }

    /**
     * Initializes the injector
     */
    public static void init(Context context, Configuration configuration) {
        appInjector = Guice.createInjector(new ApplauseModule(context, configuration));
    }

    public static void injectMembers(Object instance) {
        appInjector.injectMembers(instance);
    }

    public static <T> Binding<T> getBinding(Key<T> key) {
        return appInjector.getBinding(key);
    }

    public static <T> Provider<T> getProvider(Class<T> type) {
        return appInjector.getProvider(type);
    }

    public static Injector createChildInjector(Module... modules) {
        return appInjector.createChildInjector(modules);
    }

    public static <T> List<Binding<T>> findBindingsByType(TypeLiteral<T> type) {
        return appInjector.findBindingsByType(type);
    }

    public static Map<Key<?>, Binding<?>> getBindings() {
        return appInjector.getBindings();
    }

    public static <T> Binding<T> getBinding(Class<T> type) {
        return appInjector.getBinding(type);
    }

    public static <T> MembersInjector<T> getMembersInjector(TypeLiteral<T> typeLiteral) {
        return appInjector.getMembersInjector(typeLiteral);
    }

    public static Injector createChildInjector(Iterable<? extends Module> modules) {
        return appInjector.createChildInjector(modules);
    }

    public static <T> Provider<T> getProvider(Key<T> key) {
        return appInjector.getProvider(key);
    }

    public static <T> T getInstance(Class<T> type) {
        // Lets code log or report crashes before init, e.g. getInstance(LoggerInterface.class)
        // yields NULL_LOGGER. Any other type still falls through to the null injector below.
        if(appInjector == null){
            if(type == LoggerInterface.class) {
                return (T) LoggerInterface.NULL_LOGGER;
            }
            else if(type == CaughtExceptionInterface.class){
                return (T)CaughtExceptionInterface.NULL;
            }
        }
        return appInjector.getInstance(type);
    }

    public static Injector getParent() {
        return appInjector.getParent();
    }

    public static <T> T getInstance(Key<T> key) {
        // Unlike getInstance(Class), this overload has no pre-init fallback.
        return appInjector.getInstance(key);
    }

    public static <T> MembersInjector<T> getMembersInjector(Class<T> type) {
        return appInjector.getMembersInjector(type);
    }

}
