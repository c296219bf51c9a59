package com.quadedor.openroomz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.quadedor.openroomz.model.Hotel;
import com.quadedor.openroomz.model.PlaceHistory;
import com.quadedor.openroomz.webview.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class MainActivityTest extends AppTestCase {

	private static final String APP_PAGE = "http://app.localhost:8095/search?lang=en";

	private static MainActivity main(String pageUrl) {
		// The page URL goes in as ARG_URL. A null URL still adds the extra, but with a null value.
		Intent intent = new Intent(app(), MainActivity.class).putExtra(MainActivity.ARG_URL, pageUrl);
		return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
	}

	private static WebView web(MainActivity activity) {
		return (WebView) activity.findViewById(R.id.main_webview);
	}

	private static WebViewClient client(MainActivity activity) {
		return shadowOf(web(activity)).getWebViewClient();
	}

	private static String loaded(MainActivity activity) {
		return shadowOf(web(activity)).getLastLoadedUrl();
	}

	@Test
	public void loadsThePageUrlElseTheSavedUrlElseTheMainUrl() {
		// The page loaded is chosen in this order: the intent's URL, then the lastVisited value of
		// the saved state, then main_url when neither gives one.
		assertEquals(APP_PAGE, loaded(main(APP_PAGE)));
		assertEquals(app().getString(R.string.main_url), loaded(main(null)));

		Bundle saved = new Bundle();
		saved.putString("lastVisited", APP_PAGE + "&page=2");
		// The restored activity has no intent URL, so lastVisited from the bundle decides the
		// page.
		MainActivity restored = Robolectric.buildActivity(MainActivity.class).setup(saved).get();
		assertEquals(APP_PAGE + "&page=2", loaded(restored));
	}

	/** Robolectric draws no frames, so the drawer's slide is stepped as frames would step it. */
	static void settle(android.support.v4.widget.DrawerLayout drawer) {
		// Sixty steps of 16 ms give about 960 ms of frames, and each step lets the drawer's
		// scroller move.
		for (int frame = 0; frame < 60; frame++) {
			ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
			drawer.computeScroll();
		}
	}

	@Test
	public void profileLinkTogglesTheDrawer() {
		MainActivity activity = main(APP_PAGE);
		android.support.v4.widget.DrawerLayout drawer = (android.support.v4.widget.DrawerLayout) activity.findViewById(R.id.drawer_layout);
		View drawerView = activity.findViewById(R.id.navigation_drawer);
		// The starting state is read rather than assumed, so the test holds whichever way the
		// drawer begins. Each profile link is consumed, returning true, and flips the drawer.
		boolean open = drawer.isDrawerOpen(drawerView);
		assertTrue(client(activity).shouldOverrideUrlLoading(web(activity), "openroomz://param?nav=profile"));
		settle(drawer);
		assertEquals(!open, drawer.isDrawerOpen(drawerView));
		assertTrue(client(activity).shouldOverrideUrlLoading(web(activity), "openroomz://param?nav=profile"));
		settle(drawer);
		assertEquals(open, drawer.isDrawerOpen(drawerView));
	}

	@Test
	public void hotelAndPlaceLinksArePinnedOncePerName() {
		MainActivity activity = main(APP_PAGE);
		// App links with fileName pass on to the web view, returning false, and are pinned as they
		// pass. The second link differs in case and has extra parameters, yet it updates the same
		// hotel. Names therefore match without regard to case, the stored URL becomes the newer
		// one, and Grand_Hotel is stored as GRAND HOTEL.
		assertFalse(client(activity).shouldOverrideUrlLoading(web(activity), APP_PAGE + "&fileName=Grand_Hotel"));
		waitFor("hotel pinned", () -> find(Hotel.getQuery()).size() == 1);
		assertFalse(client(activity).shouldOverrideUrlLoading(web(activity), APP_PAGE + "&fileName=grand_hotel&x=2"));
		waitFor("hotel updated", () -> find(Hotel.getQuery()).get(0).getUrl().endsWith("x=2"));
		List<Hotel> hotels = find(Hotel.getQuery());
		assertEquals(1, hotels.size());
		assertEquals("GRAND HOTEL", hotels.get(0).getName());

		// A destination=loc: parameter and a query parameter each pin one place, giving two in
		// all.
		client(activity).shouldOverrideUrlLoading(web(activity), APP_PAGE + "&destination=loc:Paris");
		client(activity).shouldOverrideUrlLoading(web(activity), APP_PAGE + "&query=Oslo");
		waitFor("places pinned", () -> find(PlaceHistory.getQuery()).size() == 2);
		// Links outside the app are not pinned.
		client(activity).shouldOverrideUrlLoading(web(activity), "http://127.0.0.1:9/?fileName=Elsewhere");
		assertEquals(1, find(Hotel.getQuery()).size());
	}

	@Test
	public void aNewIntentWithAPageLoadsIt() {
		MainActivity activity = main(APP_PAGE);
		// onNewIntent is called directly with a new ARG_URL and must load that page.
		activity.onNewIntent(new Intent(app(), MainActivity.class).putExtra(MainActivity.ARG_URL, APP_PAGE + "&query=Oslo"));
		assertEquals(APP_PAGE + "&query=Oslo", loaded(activity));
	}

	@Test
	public void swapUrlLoadsTheMainUrl() {
		MainActivity activity = main(APP_PAGE);
		// The host is matched regardless of case. The link is consumed and main_url is loaded in
		// its place.
		assertTrue(client(activity).shouldOverrideUrlLoading(web(activity), "http://APP.localhost:8095/"));
		assertEquals(app().getString(R.string.main_url), loaded(activity));
	}

	@Test
	public void aPageOutsideTheAppShowsTheDoneBarUntilDoneOrBack() {
		MainActivity activity = main(APP_PAGE);
		View bar = activity.findViewById(R.id.custom_action_bar);
		assertEquals(View.GONE, bar.getVisibility());
		// An app page keeps the bar hidden; it shows only once a page outside the app finishes
		// loading.
		client(activity).onPageFinished(web(activity), APP_PAGE);
		assertEquals(View.GONE, bar.getVisibility());

		client(activity).onPageFinished(web(activity), "http://127.0.0.1:9/booking");
		assertEquals(View.VISIBLE, bar.getVisibility());
		// Done hides the bar and reloads the app page loaded before.
		activity.findViewById(R.id.done_label).performClick();
		assertEquals(View.GONE, bar.getVisibility());
		assertEquals(APP_PAGE, loaded(activity));

		client(activity).onPageFinished(web(activity), "http://127.0.0.1:9/booking");
		assertEquals(View.VISIBLE, bar.getVisibility());
		// Back, when the web view can go back, hides the bar and calls goBack exactly once instead
		// of finishing the activity.
		shadowOf(web(activity)).setCanGoBack(true);
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(View.GONE, bar.getVisibility());
		assertEquals(1, shadowOf(web(activity)).getGoBackInvocations());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void shareSendsTheShortLinkFromTheShortener() {
		MainActivity activity = main(APP_PAGE);
		// The share link is consumed, and the short link comes from the stub shortener on port
		// 8094, so the chooser appears only after a wait. The text must be the fixed message
		// followed by a lower-case alphanumeric path.
		assertTrue(client(activity).shouldOverrideUrlLoading(web(activity), "openroomz://param?nav=share"));
		waitFor("share chooser", () -> shadowOf(app()).peekNextStartedActivity() != null);
		Intent send = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		String text = send.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.matches("Look at this on OpenRoomz: http://127\\.0\\.0\\.1:8094/[0-9a-z]+"));
	}

	@Test
	public void errorViewShowsOnEveryLoadErrorAndRetryReloads() {
		MainActivity activity = main(APP_PAGE);
		View container = activity.findViewById(R.id.container);
		// Any load error, here code -2, hides the web view and shows the container with the error
		// string. Retry hides the container and reloads the same page. A second error shows the
		// container again, so the error state is not shown only once.
		client(activity).onReceivedError(web(activity), -2, "offline", APP_PAGE);
		assertEquals(View.VISIBLE, container.getVisibility());
		assertEquals(View.GONE, web(activity).getVisibility());
		assertEquals(app().getString(R.string.error), ((TextView) activity.findViewById(R.id.error_message)).getText().toString());

		((Button) activity.findViewById(R.id.retry)).performClick();
		assertEquals(View.GONE, container.getVisibility());
		assertEquals(View.VISIBLE, web(activity).getVisibility());
		assertEquals(APP_PAGE, loaded(activity));

		client(activity).onReceivedError(web(activity), -2, "offline", APP_PAGE);
		assertEquals(View.VISIBLE, container.getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.error_message).getVisibility());
	}

	@Test
	public void geolocationIsGrantedWithAProviderElseSettingsAreOffered() {
		MainActivity activity = main(APP_PAGE);
		LocationManager locations = (LocationManager) app().getSystemService(android.content.Context.LOCATION_SERVICE);
		AtomicBoolean granted = new AtomicBoolean();
		GeolocationPermissions.Callback callback = (origin, allow, retain) -> granted.set(allow);

		// With both the GPS and network providers off, the prompt is denied and a dialog offers
		// the location settings. Its positive button starts ACTION_LOCATION_SOURCE_SETTINGS.
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		shadowOf(web(activity)).getWebChromeClient().onGeolocationPermissionsShowPrompt(APP_PAGE, callback);
		assertFalse(granted.get());
		android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(app().getString(R.string.gps_network_not_enabled), shadowOf(dialog).getMessage().toString());
		dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("location settings", () -> shadowOf(app()).peekNextStartedActivity() != null);
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextStarted().getAction());

		shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		// One enabled provider, here network, is enough for the app page to be granted.
		shadowOf(web(activity)).getWebChromeClient().onGeolocationPermissionsShowPrompt(APP_PAGE, callback);
		assertTrue(granted.get());
		// A page outside the app gets no location.
		shadowOf(web(activity)).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://127.0.0.1:9/", callback);
		assertFalse(granted.get());
	}
}
