/*
 * Watches the accelerometer and notifies registered listeners when a sharp change in the reading
 * counts as a shake. The injected constructor registers with the activity lifecycle monitor, so
 * coming to the foreground enables sensor listening and going to the background disables it. Both
 * only take effect in QA mode with report-on-shake switched on. Each sensor event runs through the
 * anonymous listener, which keeps the previous reading and time in fields and calls every listener
 * added through addOnDeviceShakenListener once a shake qualifies.
 */
package com.norvavo.android.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.norvavo.android.Applause;
import com.norvavo.android.config.Configuration;
import com.norvavo.android.log.LibLog;
import com.norvavo.android.util.monitor.ActivityLifecycleMonitorInterface;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ShakeDetector implements ActivityLifecycleMonitorInterface.CallbackListener
{

    private static final int SHAKE_COUNT = 1;

    private static final int SHAKE_DURATION = 1000; // milliseconds

    private static final int SHAKE_TIMEOUT = 500; // milliseconds

    private static final int TIME_THRESHOLD = 150; // milliseconds

    private static final int FORCE_THRESHOLD = 800;

    // Current data
    private float mLastX = -1.0f;

    private float mLastY = -1.0f;

    private float mLastZ = -1.0f;

    /**
     * Because this starts at 0, the first event's gap spans the whole epoch time, its speed comes
     * out near zero, and that event only records the baseline.
     */
    private long mLastTime = 0;

    private int mShakeCount = 0;

    private long mLastForce = 0;

    private long mLastShake = 0;

    boolean enabled = false;

    private boolean listening = false;

    private SensorManager sensorManager;

    private Configuration configuration;

    private List<OnDeviceShakenListener> deviceShakenListeners = Collections.synchronizedList( new ArrayList<OnDeviceShakenListener>() );

    private final SensorEventListener sensorListener = new SensorEventListener()
        {
            @Override
            public void onSensorChanged( SensorEvent event )
            {
                float x = event.values[0];
                float y = event.values[1];
                float z = event.values[2];
                long now = java.lang.System.currentTimeMillis();

                // A forceful reading more than 500 ms after the previous one starts the count
                // over; since SHAKE_COUNT is 1, a single reading already suffices.
                if( ( now - mLastForce ) > SHAKE_TIMEOUT )
                {
                    mShakeCount = 0;
                }

                // Events closer than 150 ms to the last sampled one are ignored entirely and are
                // not stored as the new baseline.
                if( ( now - mLastTime ) > TIME_THRESHOLD )
                {
                    long diff = now - mLastTime;
                    // This is the change in the summed axes per millisecond, times 10000: sums
                    // going from 9.8 to 30.0 over 200 ms give 20.2 / 200 * 10000 = 1010, above
                    // 800, so the reading is forceful.
                    float speed = Math.abs( x + y + z - mLastX - mLastY - mLastZ ) / diff * 10000;
                    if( speed > FORCE_THRESHOLD )
                    {
                        // A shake fires at most once per 1000 ms; a forceful reading 600 ms after
                        // the last shake raises the count but dispatches nothing.
                        if( ( ++mShakeCount >= SHAKE_COUNT ) && ( now - mLastShake > SHAKE_DURATION ) )
                        {
                            mLastShake = now;
                            mShakeCount = 0;
                            dispatchDeviceShaken();
                        }
                        mLastForce = now;
                    }
                    mLastTime = now;
                    mLastX = x;
                    mLastY = y;
                    mLastZ = z;
                }
            }

            @Override
            public void onAccuracyChanged( Sensor sensor, int accuracy )
            {
                // ignore this
            }

            /**
             * Dispatches the onDeviceShaken event to the listeners
             */
            private void dispatchDeviceShaken()
            {
                // This uses the same lock as addOnDeviceShakenListener, so no listener is added
                // mid-iteration; each listener's boolean result is ignored.
                synchronized( ShakeDetector.class )
                {
                    for( OnDeviceShakenListener dsl : deviceShakenListeners )
                    {
                        dsl.onDeviceShaken();
                    }
                }
            }
        };

    /**
     * Called when the device is shaked. Provides an abstraction for
     * implementing different actions on device shaked.
     */
    public interface OnDeviceShakenListener
    {
        /**
         * Called when the device has been shaked.
         */
        boolean onDeviceShaken();
    }

    @Inject
    ShakeDetector( Context context, Configuration configuration, ActivityLifecycleMonitorInterface activityLifecycleMonitor )
    {

        this.configuration = configuration;
        sensorManager = (SensorManager)context.getSystemService( Context.SENSOR_SERVICE );
        // Registration ties enabling to the app's foreground and background moves; sensor
        // listening starts only once enable runs, as wentToForeground does.
        activityLifecycleMonitor.register( this );
    }

    @Override
    public void wentToForeground()
    {
        LibLog.d( "APPLAUSE", "Shake detector is active" );
        enable();
    }

    @Override
    public void wentToBackground()
    {
        LibLog.d( "APPLAUSE", "Shake detector is disabled" );
        disable();
    }

    /**
     * Explicitly removes listener from manager on destroy.
     */
    @Override
    protected void finalize()
    {
        disable();
        try
        {
            super.finalize();
        }
        catch( Throwable ex )
        {
            // just in case :)
        }
    }

    /**
     * Adds device shaken listener
     * 
     * @param dsl the listener to be added
     */
    public void addOnDeviceShakenListener( OnDeviceShakenListener dsl )
    {
        if( dsl == null )
            throw new IllegalArgumentException( "Listener must not be null" );
        synchronized( ShakeDetector.class )
        {
            deviceShakenListeners.add( dsl );
        }
    }

    /**
     * Enables the detector to listen to accelerometer events
     */
    public void enable()
    {
        setEnabled( true );
    }

    /**
     * Disables the detector from listening to accelerometer events
     */
    public void disable()
    {
        setEnabled( false );
    }

    /**
     * Selectively enables or disables the event listening.
     * 
     * @param enabled the listening state
     */
    void setEnabled( boolean enabled )
    {
        // for enabling shake detection
        // mode should be QA anyway
        // and reportOnShakeEnabled should
        // be set in configuration
        if( configuration.mode == Applause.Mode.QA && configuration.reportOnShakeEnabled )
        {
            // This is reached only in QA mode with shake reporting on; otherwise the call is
            // dropped and enabled keeps its value, which is false at start.
            this.enabled = enabled;
            if( enabled )
            {
                resume();
            }
            else
            {
                pause();
            }
        }
    }

    /**
     * Pause accelerometer listening.
     */
    public void pause()
    {
        // The listening flag keeps register and unregister paired, so repeated pause or resume
        // calls do nothing.
        if( listening )
        {
            sensorManager.unregisterListener( sensorListener );
            listening = false;
        }
    }

    /**
     * Resume the accelerometer listening, if the detector is enabled.
     */
    public void resume()
    {
        // Checking enabled makes a direct resume call do nothing until an enable call has passed
        // the configuration check.
        if( enabled && !listening )
        {
            Sensor accel = sensorManager.getDefaultSensor( Sensor.TYPE_ACCELEROMETER );
            sensorManager.registerListener( sensorListener, accel, SensorManager.SENSOR_DELAY_NORMAL );
            listening = true;
        }
    }

}
