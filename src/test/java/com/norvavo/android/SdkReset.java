package com.norvavo.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.norvavo.android.exception.ApplauseUncaughtExceptionHandler;
import com.norvavo.android.inject.AppInjectorReset;

import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/** Lets each Robolectric test start the SDK afresh: it keeps its session in static fields. */
public final class SdkReset {

	private SdkReset() {
	}

	/** The SDK's request threads end and what they post runs first, so that none of it outlives its injector. */
	public static void reset() {
		long end = System.currentTimeMillis() + 20000;
		while (sdkThreadRunning()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the SDK's threads did not end");
			}
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		// Each start chains its crash handler to the one before: the JVM's own comes back.
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		while (handler != null && handler.getClass().getName().equals(ApplauseUncaughtExceptionHandler.class.getName())) {
			handler = ReflectionHelpers.getField(handler, "previousExceptionHandler");
		}
		Thread.setDefaultUncaughtExceptionHandler(handler);
		Applause.started = false;
		Applause.client = null;
		AppInjectorReset.reset();
	}

	/** A thread that runs SDK code, or that the SDK started and that has yet to reach its code. */
	private static boolean sdkThreadRunning() {
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
			Object runnable = ReflectionHelpers.getField(thread.getKey(), "target");
			if (isSdk(thread.getKey().getClass().getName()) || (runnable != null && isSdk(runnable.getClass().getName()))) {
				return true;
			}
			for (StackTraceElement frame : thread.getValue()) {
				if (thread.getKey() != Thread.currentThread() && isSdk(frame.getClassName())) {
					return true;
				}
			}
		}
		return false;
	}

	private static boolean isSdk(String className) {
		return className.startsWith("com.norvavo.android.");
	}
}
