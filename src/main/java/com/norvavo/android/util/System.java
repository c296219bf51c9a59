package com.norvavo.android.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;

import com.norvavo.android.protocol.model.Version;

import java.util.ArrayList;
import java.util.List;

/**
 * What the SDK asks of the host app and its views.
 */
public final class System
{

    private System() {
    }

    /**
     * Returns the app's version code and name, or the default version when the package is not
     * found. The name is never null.
     */
    public static Version getApplicationVersion( Context context )
    {
        try
        {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return new Version(info.versionCode, info.versionName == null ? "" : info.versionName);
        }
        catch( PackageManager.NameNotFoundException e )
        {
            return Version.getDefault();
        }
    }

    /**
     * Returns the app's label, or the package name when it has none.
     */
    public static String getApplicationName( Context context, String packageName )
    {
        PackageManager pm = context.getPackageManager();
        try
        {
            return pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString();
        }
        catch( PackageManager.NameNotFoundException e )
        {
            return packageName;
        }
    }

    /**
     * Returns the app's icon, or the system's default app icon when it has none.
     */
    public static int getApplicationIconId( Context context )
    {
        int icon = context.getApplicationInfo().icon;
        return icon != 0 ? icon : android.R.drawable.sym_def_app_icon;
    }

    /**
     * Unregisters the receiver; one that is not registered is ignored.
     */
    public static void unregisterReceiverSafely( Context context, BroadcastReceiver receiver )
    {
        try
        {
            context.unregisterReceiver(receiver);
        }
        catch( IllegalArgumentException e )
        {
            // not registered
        }
    }

    /**
     * Returns the views of the tree that are instances of the class (or interface), the root
     * included, depth first. The list is a copy, so callers may change the tree while using it.
     */
    public static List<View> findViewsByClass( View root, Class<?> type )
    {
        List<View> found = new ArrayList<View>();
        collect(root, type, found);
        return found;
    }

    private static void collect( View view, Class<?> type, List<View> found )
    {
        if( type.isInstance(view) )
            found.add(view);
        if( view instanceof ViewGroup )
        {
            ViewGroup group = (ViewGroup) view;
            for( int i = 0; i < group.getChildCount(); i++ )
                collect(group.getChildAt(i), type, found);
        }
    }
}
