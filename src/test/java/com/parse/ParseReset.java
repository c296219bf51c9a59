package com.parse;

/** Lets each Robolectric test start the app afresh: Parse keeps its set-up in static fields. */
public final class ParseReset {

	private ParseReset() {
	}

	public static void reset() {
		ParseRequest.setDefaultInitialRetryDelay(ParseRequest.DEFAULT_INITIAL_RETRY_DELAY);
		Parse.destroy();
	}

	/** Parse's requests go where no server answers, and fail after their retries at once. */
	public static void serverDown() throws java.net.MalformedURLException {
		ParseRESTCommand.server = new java.net.URL("http://127.0.0.1:9/parse/");
		ParseRequest.setDefaultInitialRetryDelay(1);
	}
}
