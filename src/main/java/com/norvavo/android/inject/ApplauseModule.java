/*
 * Guice module that wires the SDK's types. configure() scopes several concrete classes as
 * singletons and maps interfaces to implementations. Provider methods hand out the application
 * context, the configuration, Android system services, and objects chosen at runtime. The client
 * is a singleton picked from the SDK variant and run mode, and the crash reporter, session and
 * session storage are all derived from it on each request. Two providers resolve through the
 * static AppInjector, so they only work once AppInjector holds an injector.
 */
package com.norvavo.android.inject;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import com.norvavo.android.Applause;
import com.norvavo.android.common.AppInfo;
import com.norvavo.android.common.SdkProperties;
import com.norvavo.android.conditions.BuildCondition;
import com.norvavo.android.config.Configuration;
import com.norvavo.android.dialog.PasswordLoginDialog;
import com.norvavo.android.dialog.QuickLoginDialog;
import com.norvavo.android.dialog.WelcomeDialog;
import com.norvavo.android.exception.CaughtExceptionInterface;
import com.norvavo.android.log.Logger;
import com.norvavo.android.log.LoggerInterface;
import com.norvavo.android.logic.AbstractClient;
import com.norvavo.android.logic.MarketClient;
import com.norvavo.android.logic.QaClient;
import com.norvavo.android.messages.Report;
import com.norvavo.android.notification.Notifier;
import com.norvavo.android.protocol.ApiAdapter;
import com.norvavo.android.protocol.ApiInterface;
import com.norvavo.android.protocol.NetworkInterface;
import com.norvavo.android.protocol.model.Version;
import com.norvavo.android.report.ReportImpl;
import com.norvavo.android.report.ReportInterface;
import com.norvavo.android.session.Session;
import com.norvavo.android.session.Storage;
import com.norvavo.android.ui.font.FontAwesome;
import com.norvavo.android.ui.font.FontMontserrat;
import com.norvavo.android.ui.util.SmallBitmapCache;
import com.norvavo.android.util.ShakeDetector;
import com.norvavo.android.util.monitor.ActivityLifecycleMonitor;
import com.norvavo.android.util.monitor.ActivityLifecycleMonitorInterface;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Singleton;

public class ApplauseModule extends AbstractModule {

    public static final String AWESOME = "awesome";

    private final Context context;
    private final Configuration configuration;

    public ApplauseModule(Context context, Configuration configuration) {
        // Keeps the application context rather than the context passed in, so a provided Context
        // does not hold on to an Activity.
        this.context = context.getApplicationContext();
        this.configuration = configuration;
    }

    @Override
    protected void configure() {
        // Assign framework concrete classes to their abstract/interfaces
        bind(ShakeDetector.class).in(Singleton.class);
        bind(Report.class).in(Singleton.class);
        // Unscoped, so each request for LoggerInterface builds a new Logger; the same applies to
        // ReportImpl.
        bind(LoggerInterface.class).to(Logger.class);
        bind(FontAwesome.class).in(Singleton.class);
        bind(FontMontserrat.class).in(Singleton.class);
        bind(ReportInterface.class).to(ReportImpl.class);
        bind(Notifier.class).in(Singleton.class);
        bind(BuildCondition.class).in(Singleton.class);
        // Every request gets this one shared constant.
        bind(NetworkInterface.class).toInstance(NetworkInterface.SIMPLE_NETWORK_INTERFACE);
    }

    @Provides
    Context provideContext() {
        return context;
    }

    @Provides
    Configuration provideConfiguration() {
        return configuration;
    }

    @Provides
    AssetManager provideAssetManager() {
        return context.getAssets();
    }

    @Provides
    @Singleton
    AbstractClient provideClient(SdkProperties sdkProperties) {
        // A MARKET variant forces the market client regardless of mode. Otherwise, QA mode selects
        // QaClient and every other mode selects MarketClient.
        if("MARKET".equals(sdkProperties.getVariant())) {
            return new MarketClient();
        }

        return configuration.mode == Applause.Mode.QA ? new QaClient() : new MarketClient();
    }

    @Provides
    CaughtExceptionInterface provideExceptionInterface(AbstractClient client){
        return client;
    }

    @Provides
    Session provideSession(AbstractClient client) {
        // Not scoped, so each injection reads the client's active session at that moment. Objects
        // injected earlier keep the session they received.
        return client.getActiveSession();
    }

    @Provides
    Storage provideSessionStorage(Session session) {
        return session.getStorage();
    }

    @Provides
    AppInfo provideAppInfo(Context context, Configuration configuration) {
        Version version = com.norvavo.android.util.System.getApplicationVersion(context);
        String name = com.norvavo.android.util.System.getApplicationName(context, context.getPackageName());
        // The API key in the app info comes straight from the configuration.
        return new AppInfo(name, version, configuration.apiKey);
    }

    @Provides
    @Singleton
    SmallBitmapCache provideBitmapCache(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        // Scales the memory class (in megabytes) by 1024*1024 and takes a 24th, e.g. a memory
        // class of 48 gives 48*1048576/24 = 2097152.
        int cacheSize = 1024 * 1024 * activityManager.getMemoryClass() / 24;

        return new SmallBitmapCache(cacheSize);
    }

    @Provides
    WelcomeDialog provideWelcomeDialog(Context context) {
        return new WelcomeDialog(context);
    }

    @Provides
    QuickLoginDialog provideQuickLoginDialog(Context context) {
        return new QuickLoginDialog(context);
    }

    @Provides
    PasswordLoginDialog providePasswordLoginDialog(Context context) {
        return new PasswordLoginDialog(context);
    }

    @Provides
    ApiInterface provideApiInterface(Context context) {
        PackageManager packageMan = context.getPackageManager();
        // A result of 0 is PackageManager.PERMISSION_GRANTED. Without the INTERNET permission, the
        // no-op interface is returned instead of an ApiAdapter.
        boolean isInternetPermissionGranted = packageMan.checkPermission("android.permission.INTERNET", context.getPackageName()) == 0;
        if(isInternetPermissionGranted){
            // Resolves through the static injector rather than the injector running this module,
            // so ApiAdapter comes from whatever AppInjector currently holds.
            return AppInjector.getInstance(ApiAdapter.class);
        }
        else{
            return ApiInterface.NO_INTERNET_INTERFACE;
        }
    }

    @Provides
    ActivityLifecycleMonitorInterface provideActivityLifecycle() {

        final int apiLevel = Build.VERSION.SDK_INT;
        // ICE_CREAM_SANDWICH is API level 14; older devices get the no-op monitor.
        if(apiLevel >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
            return AppInjector.getInstance(ActivityLifecycleMonitor.class);
        }
        else{
            return ActivityLifecycleMonitorInterface.NULL;
        }
    }

    @Provides
    ConnectivityManager provideConnectivityManager(Context context) {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @Provides
    LocationManager provideLocationManager(Context context) {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    @Provides
    TelephonyManager provideTelephonyManager(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    @Provides
    WifiManager provideWifiManager(Context context) {
        return (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    @Provides
    BluetoothAdapter provideBluetoothAdapter(Context context) {
        // Ignores the context. The default adapter is null on devices without Bluetooth.
        return BluetoothAdapter.getDefaultAdapter();
    }

    @Provides
    WindowManager provideWindowManager(Context context) {
        return (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    @Provides
    Handler provideHandler() {
        // Creates a new Handler per request, each posting to the main thread's looper.
        return new Handler(Looper.getMainLooper());
    }

}
