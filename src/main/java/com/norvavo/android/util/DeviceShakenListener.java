/*
 * Turns a detected shake into a problem report, but only if an active session may log and the top
 * window view is visible. After the injector fills its fields, onDeviceShaken either files a bug
 * through ReportInterface and turns shake detection off, when the configuration's withUTest is
 * set, or shows a ReportDialog built on the stored context.
 */
package com.norvavo.android.util;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.norvavo.android.config.Configuration;
import com.norvavo.android.dialog.ReportDialog;
import com.norvavo.android.inject.AppInjector;
import com.norvavo.android.log.LibLog;
import com.norvavo.android.report.ReportInterface;
import com.norvavo.android.session.Session;
import com.norvavo.android.util.monitor.WindowManagerWrapper;

import com.google.inject.Inject;
import com.google.inject.Provider;

import java.util.List;

public class DeviceShakenListener implements ShakeDetector.OnDeviceShakenListener
{

    /** The tag for logging. */
    public static final String TAG = DeviceShakenListener.class.getSimpleName();

    final Context context;

    @Inject
    Provider<Session> session;

    @Inject
    WindowManagerWrapper windowManagerWrapper;

    public DeviceShakenListener( Context context )
    {
        this.context = context;
        // Fills the session provider and window wrapper; onDeviceShaken dereferences both, so it
        // must not run before this call.
        AppInjector.injectMembers( this );
    }

    @Override
    public boolean onDeviceShaken()
    {
        boolean result = true;
        // The provider is asked on every shake, so a session started or ended after construction
        // is seen; null counts as silent mode.
        Session activeSession = session.get();

        // check if we are in silent mode
        if( activeSession == null || !activeSession.canLog() )
        {
            result = false;
            Log.w( "Applause", "onDeviceShaken used in silent mode and was ignored" );
        }
        else
        {
            // get views from current window
            List<View> views = windowManagerWrapper.extractViewsFromWindow();
            if( views.size() == 0 )
            {
                result = false;
            }
            else
            {
                // the top view must be visible
                View topView = views.get( views.size() - 1 );
                // The last view in the list is taken as the topmost; if it is invisible or gone,
                // the shake is dropped.
                if( topView.getVisibility() != View.VISIBLE )
                {
                    result = false;
                }
                else
                {
                    // if all is ok - then display the report dialog
                    LibLog.v( TAG, "Device shake detected -- opening window for reporting problems" );
                    boolean withUTest = AppInjector.getInstance( Configuration.class ).withUTest;
                    if( withUTest )
                    {
                        AppInjector.getInstance( ReportInterface.class ).reportBug();
                        AppInjector.getInstance( ShakeDetector.class ).disable();
                    }
                    else
                    {
                        ReportDialog reportDialog = new ReportDialog( context );
                        reportDialog.show();
                    }
                }
            }
        }
        // True only when a report was started; every early exit above sets it to false.
        return result;
    }

}
