/*
 * Drives MainActivity's navigation drawer against the local Parse server. It covers linking and
 * unlinking Facebook and Twitter, enabling news and the local lists only when rows exist, signing
 * out, and the contact and terms buttons. Each test builds the activity, clicks drawer buttons,
 * then checks labels, enabled states or the intent the app started. Server results arrive on
 * Parse's threads, so checks wait with waitFor. The drawer fragment is resumed by hand so that it
 * re-reads the state.
 */
package com.quadedor.openroomz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.parse.ParseFacebookUtils;
import com.parse.ParseTwitterUtils;
import com.parse.ParseUser;
import com.quadedor.openroomz.model.Hotel;
import com.quadedor.openroomz.navigation.DrawerPageType;
import com.quadedor.openroomz.webview.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

public class DrawerTest extends AppTestCase {

	private static MainActivity main() {
		// Runs the activity through setup with no intent extras, so it opens on its default page.
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Reopening the drawer reruns the fragment's onResume, which refreshes labels and buttons. */
	private static void refresh(MainActivity activity) {
		Fragment drawer = activity.getFragmentManager().findFragmentById(R.id.navigation_drawer);
		drawer.onResume();
	}

	private static String label(MainActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void facebookAndTwitterLinkAndUnlinkFromTheDrawer() {
		// Linking needs a Parse user, so the test waits for the anonymous login before building
		// the activity. After a link, the label changes only once the drawer is refreshed. After
		// an unlink, the label changes at once, before the server has finished.
		awaitAnonymousLogin();
		MainActivity activity = main();
		assertEquals(app().getString(R.string.facebook_login), label(activity, R.id.facebook_label));

		activity.findViewById(R.id.facebook_btn).performClick();
		waitFor("Facebook linked", () -> ParseFacebookUtils.isLinked(ParseUser.getCurrentUser()));
		refresh(activity);
		assertEquals(app().getString(R.string.logout_fb), label(activity, R.id.facebook_label));
		activity.findViewById(R.id.facebook_btn).performClick();
		assertEquals(app().getString(R.string.facebook_login), label(activity, R.id.facebook_label));
		waitFor("Facebook unlinked", () -> !ParseFacebookUtils.isLinked(ParseUser.getCurrentUser()));

		// Twitter follows the same steps as Facebook: link, refresh to see the logout label, then
		// unlink with an immediate label change.
		activity.findViewById(R.id.twitter_btn).performClick();
		waitFor("Twitter linked", () -> ParseTwitterUtils.isLinked(ParseUser.getCurrentUser()));
		refresh(activity);
		assertEquals(app().getString(R.string.logout_tw), label(activity, R.id.twitter_label));
		activity.findViewById(R.id.twitter_btn).performClick();
		assertEquals(app().getString(R.string.twitter_login), label(activity, R.id.twitter_label));
		waitFor("Twitter unlinked", () -> !ParseTwitterUtils.isLinked(ParseUser.getCurrentUser()));
	}

	@Test
	public void newsNeedsALoginAndServerRows() {
		// Clearing NewsItem first makes the server count zero whatever earlier runs left. News
		// stays disabled, even with a logged-in user, until the server has a row.
		parseServer("clear", "NewsItem");
		awaitAnonymousLogin();
		MainActivity activity = main();
		refresh(activity);
		waitFor("news disabled without rows", () -> !activity.findViewById(R.id.news_btn).isEnabled());

		// One seeded row plus a refresh enables news. The click starts an activity whose ARG_TYPE
		// extra is the NEWS value; getIntExtra gives -1 if the extra is absent.
		parseServer("seed", "NewsItem", "{\"newsTitle\":\"Spring deals\"}");
		refresh(activity);
		waitFor("news enabled", () -> activity.findViewById(R.id.news_btn).isEnabled());
		activity.findViewById(R.id.news_btn).performClick();
		Intent news = nextStarted();
		assertEquals(DrawerPageType.NEWS.getValue(), news.getIntExtra(CustomActivity.ARG_TYPE, -1));

		// Signing out from the drawer disables news again, though the rows are still there.
		assertEquals(app().getString(R.string.sign_out), label(activity, R.id.profile_label));
		// The profile button signs out at once, with no current user left, and the label changes
		// to register_with_email.
		activity.findViewById(R.id.profile_btn).performClick();
		assertNull(ParseUser.getCurrentUser());
		assertEquals(app().getString(R.string.register_with_email), label(activity, R.id.profile_label));
		refresh(activity);
		waitFor("news disabled", () -> !activity.findViewById(R.id.news_btn).isEnabled());
		// The rows are cleared again so that later tests start with no news.
		parseServer("clear", "NewsItem");
	}

	@Test
	public void registerWithEmailOpensSignUpOnlyWelcome() {
		// With the user logged out, the profile button opens WelcomeActivity with ONLY_SIGN_UP_ARG
		// set to true.
		MainActivity activity = main();
		ParseUser.logOut();
		refresh(activity);
		activity.findViewById(R.id.profile_btn).performClick();
		Intent welcome = nextStarted();
		assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());
		assertTrue(welcome.getBooleanExtra(WelcomeActivity.ONLY_SIGN_UP_ARG, false));
	}

	@Test
	public void localListsAreEnabledOnlyWithPinnedRows() {
		MainActivity activity = main();
		refresh(activity);
		// With nothing pinned, the hotels, locations and messages buttons must all end up
		// disabled.
		View hotels = activity.findViewById(R.id.hotel_search_btn);
		waitFor("local lists disabled", () -> !hotels.isEnabled() && !activity.findViewById(R.id.location_search_btn).isEnabled()
				&& !activity.findViewById(R.id.messages_btn).isEnabled());

		// Pinning one hotel and refreshing enables hotels. The page started carries the HOTELS
		// type and the hotels string as its title.
		Hotel.saveOrUpdate("http://app.localhost:8095/?fileName=Hotel_Roma", "Hotel Roma", null);
		waitFor("hotel pinned", () -> find(Hotel.getQuery()).size() == 1);
		refresh(activity);
		waitFor("hotels enabled", hotels::isEnabled);
		hotels.performClick();
		Intent list = nextStarted();
		assertEquals(DrawerPageType.HOTELS.getValue(), list.getIntExtra(CustomActivity.ARG_TYPE, -1));
		assertEquals(app().getString(R.string.hotels), list.getStringExtra(CustomActivity.ARG_TITLE));
	}

	@Test
	public void contactOpensAMailChooserWithTheVersionFooter() {
		MainActivity activity = main();
		// Contact starts a chooser wrapping a mailto ACTION_VIEW intent addressed to
		// contact_email. Its body must contain the app name and version, followed by the Android
		// version.
		activity.findViewById(R.id.contact_btn).performClick();
		Intent mail = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_VIEW, mail.getAction());
		assertEquals("mailto:", mail.getDataString());
		assertEquals(Arrays.asList(app().getString(R.string.contact_email)), Arrays.asList(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("OpenRoomz 1.2, Android "));
	}

	@Test
	public void termsShowThePageWithItsTitleOrTheAppName() {
		MainActivity activity = main();
		activity.findViewById(R.id.privacy_btn).performClick();
		Intent intent = nextStarted();
		// The privacy button's intent is replayed into TermsActivity. The page must show the terms
		// title and load terms_conditions_url, and the back image must finish the activity.
		TermsActivity terms = Robolectric.buildActivity(TermsActivity.class, intent).setup().get();
		assertEquals(app().getString(R.string.terms_and_conditions), ((TextView) terms.findViewById(R.id.title_label)).getText().toString());
		assertEquals(app().getString(R.string.terms_conditions_url),
				org.robolectric.Shadows.shadowOf((android.webkit.WebView) terms.findViewById(R.id.terms_webview)).getLastLoadedUrl());
		terms.findViewById(R.id.back_image).performClick();
		assertTrue(terms.isFinishing());

		// An intent with only a URL and no title falls back to app_name as the title.
		Intent untitled = new Intent(app(), TermsActivity.class).putExtra(MainActivity.ARG_URL, "http://localhost:8095/a");
		TermsActivity page = Robolectric.buildActivity(TermsActivity.class, untitled).setup().get();
		assertEquals(app().getString(R.string.app_name), ((TextView) page.findViewById(R.id.title_label)).getText().toString());
	}
}
