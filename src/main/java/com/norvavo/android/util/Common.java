package com.norvavo.android.util;

import java.util.concurrent.CountDownLatch;

public final class Common
{

    private Common() {
    }

    /**
     * Iterates throw the list of arguments and returns the first non-null
     * elements. If all of the elements are null, then returns null.
     */
    public static <T> T pick( T... args )
    {
        // Returns at the first non-null argument, so later ones are never inspected; an empty
        // argument list yields null.
        for( int i = 0; i < args.length; i++ )
            if( args[i] != null )
                return args[i];
        return null;
    }

    /**
     * Returns the current timestamp in seconds.
     */
    public static double getCurrentTimestamp()
    {
        // Divides by a double so milliseconds survive as the fractional part, e.g. 1500 ms becomes
        // 1.5.
        return java.lang.System.currentTimeMillis() / 1000.0;
    }
    
    /**
     * Waits on the latch until it is free. If the thread is interrupted while
     * waiting, will continue waiting even after the interruption.
     * 
     * @param latch
     *            the guard latch
     */
    public static void waitOnLatch( CountDownLatch latch )
    {
        if( latch == null )
            throw new IllegalArgumentException( "Countdown latch must not be null" );
        // Each interrupt is swallowed and the await restarts, so this returns only once the latch
        // reaches zero.
        while( true )
        {
            try
            {
                latch.await();
                return;
            }
            catch( InterruptedException ex )
            {
                // Doesn't matter
            }
        }
    }
    
}
