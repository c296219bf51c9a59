/*
 * Sends Parse push intents to the app's own package: each RECEIVE intent must show a notification
 * with the alert text, a repeated identical payload must still leave one stored PushMessage
 * holding the alert's URL, and an OPEN intent must start SplashScreen flagged with ARG_IS_MESSAGE.
 */
package com.quadedor.openroomz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.quadedor.openroomz.model.PushMessage;

import org.junit.Test;

public class PushTest extends AppTestCase {

	/**
	 * The alert's URL is followed by a space and a word, so the stored URL must stop before "
	 * today".
	 */
	private static final String DATA = "{\"alert\":\"Deals at http://app.localhost:8095/?fileName=Hotel_Roma today\",\"push_hash\":\"abc\"}";

	private static void push(String action) {
		app().sendBroadcast(new Intent(action).setPackage(app().getPackageName()).putExtra("com.parse.Data", DATA));
	}

	/** The notifications showing the push's text (the SDK shows its own beside them). */
	private static long pushNotifications() {
		NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		// String.valueOf turns a missing content text into "null", which never matches, so
		// notifications without text are skipped rather than throwing.
		return shadowOf(notifications).getAllNotifications().stream()
				.filter(n -> String.valueOf(shadowOf(n).getContentText()).equals("Deals at http://app.localhost:8095/?fileName=Hotel_Roma today"))
				.count();
	}

	@Test
	public void aReceivedPushIsPinnedOnceAndNotified() {
		push("com.parse.push.intent.RECEIVE");
		waitFor("message pinned", () -> find(PushMessage.getQuery()).size() == 1);
		assertEquals(1, pushNotifications());

		push("com.parse.push.intent.RECEIVE");
		// Waiting for the second notification shows the second push was handled before the count
		// of stored messages is checked.
		waitFor("second notification", () -> pushNotifications() == 2);
		assertEquals(1, find(PushMessage.getQuery()).size());
		assertEquals("http://app.localhost:8095/?fileName=Hotel_Roma", find(PushMessage.getQuery()).get(0).getUrl());
	}

	@Test
	public void openingAPushStartsTheSplashFromPush() {
		push("com.parse.push.intent.OPEN");
		waitFor("splash started", () -> shadowOf(app()).peekNextStartedActivity() != null);
		Intent splash = nextStarted();
		assertEquals(SplashScreen.class.getName(), splash.getComponent().getClassName());
		assertTrue(splash.getBooleanExtra(SplashScreen.ARG_IS_MESSAGE, false));
	}
}
