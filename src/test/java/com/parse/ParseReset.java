package com.parse;

/** Lets each Robolectric test start the app afresh: Parse keeps its set-up in static fields. */
public final class ParseReset {

	private ParseReset() {
	}

	public static void reset() {
		Parse.destroy();
	}
}
