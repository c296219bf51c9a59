package com.norvavo.android.inject;

/** Clears the SDK's application injector between tests. */
public final class AppInjectorReset {

	private AppInjectorReset() {
	}

	public static void reset() {
		AppInjector.appInjector = null;
	}
}
