package com.norvavo.android;

import android.content.Context;
import android.text.TextUtils;

import com.norvavo.android.config.Configuration;
import com.norvavo.android.exception.ApplauseUncaughtExceptionHandler;
import com.norvavo.android.inject.AppInjector;
import com.norvavo.android.logic.AbstractClient;
import com.norvavo.android.protocol.model.Version;
import com.google.inject.Module;

/**
 * Entry point for starting Applause from a client. See {@link Configuration} for the available settings.
 */
@SuppressWarnings("UnusedDeclaration")
public class Applause {
    /**
     * Set before init runs and never reset, so a failed init (such as an empty api key) still
     * blocks every later start attempt.
     */
    static boolean started = false;
    protected static AbstractClient client;

    protected Applause() {
        // don't instantiate me
    }

    /**
     * Start the Applause framework via API key.
     * @param context
     * @param apiKey
     * @return false in case of errors
     */
    @SuppressWarnings("UnusedDeclaration")
    public static boolean startNewSession(Context context, String apiKey) {
        // Delegates to the synchronized overload, so the one-start rule also covers this entry
        // point.
        return startNewSession(context, new Configuration(apiKey));
    }

    /**
     * Like {@link #startNewSession(android.content.Context, String)} but with custom configuration settings
     *
     * @param context Application context to inject
     * @param conf Tweakable configuration of Applause framework
     *
     * @return false in case of errors
     */
    public static synchronized boolean startNewSession(Context context, Configuration conf) {
        boolean result = false;

        // Checked before the started flag, so a null configuration throws even when a session is
        // already running.
        if (conf == null) {
            throw new IllegalArgumentException("Configuration must not be null");
        }

        if (started) {
            // a session can only be started once, later attempts just return false
        }
        else {
            // Set before init so a second concurrent or later call returns false instead of
            // initializing twice.
            started = true;
            result = init(context, conf);
        }

        return result;
    }

    static boolean init(Context context, Configuration configuration) {
       return init(context, configuration, null);
    }

    static boolean init(Context context, Configuration configuration, Module extraModule) {
        boolean result = false;

        if (TextUtils.isEmpty(configuration.apiKey)) {
            // there is no point in not providing an api key
            Log.d("APPLAUSE", "apiKey is empty");
        }
        else {
            // The injector must be initialized first: the client lookup and the exception handler
            // both depend on it.
            AppInjector.init(context, configuration, extraModule);

            // get the client after injector is initialized
            client = AppInjector.getInstance(AbstractClient.class);

            //register exception handler
            Thread.setDefaultUncaughtExceptionHandler(new ApplauseUncaughtExceptionHandler(client));

            // The login is scheduled only after the crash handler is registered, so crashes during
            // login are reported.
            Version appVersion = com.norvavo.android.util.System.getApplicationVersion(context);

            //start applause
            client.scheduleLogin(configuration.apiKey, appVersion);

            result = true;
        }

        return result;
    }

    /**
     * Return the Applause client implementation.
     * @return client implementation
     */
    public static AbstractClient getClient() {
        // Null until a session has started with a non-empty api key.
        return client;
    }

    /**
     * Lifecycle mode of the Applause framework.
     */
    public static enum Mode {
        /**
         * Quality assurance and debug mode
         */
        QA,

        /**
         * Production environment
         */
        MARKET
    }
}
