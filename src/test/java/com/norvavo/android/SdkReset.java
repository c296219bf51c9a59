package com.norvavo.android;

import com.norvavo.android.inject.AppInjectorReset;

/** Lets each Robolectric test start the SDK afresh: it keeps its session in static fields. */
public final class SdkReset {

	private SdkReset() {
	}

	public static void reset() {
		Applause.started = false;
		Applause.client = null;
		AppInjectorReset.reset();
	}
}
