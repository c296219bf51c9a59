/*
 * Tests the list pages that CustomActivity shows for news, visited places, hotels and push
 * messages. News rows come from the Parse server, seeded and cleared through the start script. The
 * other lists come from rows the models pin locally, each pinned and awaited through a
 * SuccessListener before the page opens. page waits until the adapter holds enough rows. Rows are
 * then built through the adapter's getView, their texts, visibilities and clicks are checked, and
 * each click is read back through the next started intent.
 */
package com.quadedor.openroomz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quadedor.openroomz.model.Hotel;
import com.quadedor.openroomz.model.PlaceHistory;
import com.quadedor.openroomz.model.PushMessage;
import com.quadedor.openroomz.navigation.DrawerPageType;
import com.quadedor.openroomz.webview.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicBoolean;

public class ListPagesTest extends AppTestCase {

	private static final String APP_PAGE = "http://app.localhost:8095/?fileName=Hotel_Roma";

	/**
	 * Opens CustomActivity for the page type and waits until the adapter holds at least the given
	 * number of rows. The count is at least, not exactly.
	 */
	private static CustomActivity page(DrawerPageType type, int rows) {
		Intent intent = new Intent(app(), CustomActivity.class).putExtra(CustomActivity.ARG_TYPE, type.getValue());
		CustomActivity activity = Robolectric.buildActivity(CustomActivity.class, intent).setup().get();
		waitFor(rows + " rows", () -> list(activity).getAdapter().getCount() >= rows);
		return activity;
	}

	private static ListView list(CustomActivity activity) {
		return (ListView) activity.findViewById(R.id.list_view);
	}

	private static View row(CustomActivity activity, int position) {
		ListAdapter adapter = list(activity).getAdapter();
		// Passing no view to recycle makes the adapter build and fill a new row.
		return adapter.getView(position, null, list(activity));
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * Hands the pin call a listener and waits until it reports success. A failed pin leaves the
	 * flag false, and the wait fails after its 20 seconds.
	 */
	private static void pinned(String what, java.util.function.Consumer<SuccessListenerFlag> pin) {
		SuccessListenerFlag done = new SuccessListenerFlag();
		pin.accept(done);
		waitFor(what + " pinned", done.flag::get);
	}

	private static class SuccessListenerFlag implements com.quadedor.openroomz.utils.SuccessListener {
		final AtomicBoolean flag = new AtomicBoolean();

		@Override
		public void onFinish(boolean status) {
			flag.set(status);
		}
	}

	/** The row of a linked item, recycled for the item at position, which has no link. */
	private static void assertNothingOpensFromARecycledRow(CustomActivity activity, int position, int linked) {
		// The linked item's row is passed in as the view to reuse. Its link must not carry over,
		// so the click must start nothing and nextStarted must return null.
		View recycled = list(activity).getAdapter().getView(position, row(activity, linked), list(activity));
		recycled.performClick();
		assertEquals(null, nextStarted());
	}

	private static String startedUrl(Class<?> activity) {
		// Checks the started activity's class, then returns its ARG_URL extra for comparison.
		Intent started = nextStarted();
		assertEquals(activity.getName(), started.getComponent().getClassName());
		return started.getStringExtra(MainActivity.ARG_URL);
	}

	@Test
	public void newsListShowsServerRowsNewestFirstWithTheirButtons() {
		// The first row seeded has a title, empty content, an app link and a code. The second has
		// only content and an outside link, and it is shown first because it is newest.
		parseServer("clear", "NewsItem");
		parseServer("seed", "NewsItem", "{\"newsTitle\":\"Spring deals\",\"newsContent\":\"\",\"newsUrl\":\"" + APP_PAGE
				+ "\",\"newsCode\":\"SPRING10\"}");
		parseServer("seed", "NewsItem", "{\"newsContent\":\"Read all about it\",\"newsUrl\":\"http://localhost:8095/blog\"}");
		CustomActivity activity = page(DrawerPageType.NEWS, 2);

		// A row with no title shows app_name, a time of just_now and no code button. Its outside
		// link opens in TermsActivity.
		View newest = row(activity, 0);
		assertEquals(app().getString(R.string.app_name), text(newest, R.id.news_item_title));
		assertEquals("Read all about it", text(newest, R.id.news_item_content));
		assertEquals(app().getString(R.string.just_now), text(newest, R.id.news_item_time));
		assertEquals(View.GONE, newest.findViewById(R.id.news_item_code_button).getVisibility());
		newest.findViewById(R.id.news_item_link_button).performClick();
		assertEquals("http://localhost:8095/blog", startedUrl(TermsActivity.class));

		// Empty content hides the content view. The app link opens in MainActivity, and the code
		// button copies SPRING10 to the clipboard and shows the code_copied toast.
		View older = row(activity, 1);
		assertEquals("Spring deals", text(older, R.id.news_item_title));
		assertEquals(View.GONE, older.findViewById(R.id.news_item_content).getVisibility());
		older.findViewById(R.id.news_item_link_button).performClick();
		assertEquals(APP_PAGE, startedUrl(MainActivity.class));
		older.findViewById(R.id.news_item_code_button).performClick();
		ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("SPRING10", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals(app().getString(R.string.code_copied), ShadowToast.getTextOfLatestToast());
		parseServer("clear", "NewsItem");
	}

	@Test
	public void locationsListShowsPinnedPlacesNewestFirst() {
		// Nowhere, with an empty URL, is pinned first and so sits last at position 2; Oslo, pinned
		// last, sits at position 0. Names are compared in upper case, so their casing is not
		// checked.
		pinned("Nowhere", done -> PlaceHistory.saveOrUpdate("", "Nowhere", done));
		pinned("Paris", done -> PlaceHistory.saveOrUpdate(APP_PAGE + "&destination=loc:Paris", "Paris", done));
		pinned("Oslo", done -> PlaceHistory.saveOrUpdate(APP_PAGE + "&query=Oslo", "Oslo", done));
		CustomActivity activity = page(DrawerPageType.LOCATIONS, 3);
		assertEquals("OSLO", text(row(activity, 0), R.id.msg_text).toUpperCase());
		assertEquals(app().getString(R.string.just_now), text(row(activity, 0), R.id.sub_text));
		assertEquals("PARIS", text(row(activity, 1), R.id.msg_text).toUpperCase());
		row(activity, 1).performClick();
		assertEquals(APP_PAGE + "&destination=loc:Paris", startedUrl(MainActivity.class));
		// Position 2 is the place with the empty URL, and reusing Paris's row for it must open
		// nothing.
		assertNothingOpensFromARecycledRow(activity, 2, 1);

		activity.findViewById(R.id.back_image).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void hotelsListShowsPinnedHotelsNewestFirst() {
		// Hotel names are shown in upper case. The unlinked hotel, pinned first, ends up at
		// position 2, below Roma and Bristol.
		pinned("no link", done -> Hotel.saveOrUpdate("", "Hotel Nolink", done));
		pinned("Roma", done -> Hotel.saveOrUpdate(APP_PAGE, "Hotel Roma", done));
		pinned("Bristol", done -> Hotel.saveOrUpdate(APP_PAGE + "x", "Hotel Bristol", done));
		CustomActivity activity = page(DrawerPageType.HOTELS, 3);
		assertEquals("HOTEL BRISTOL", text(row(activity, 0), R.id.msg_text));
		assertEquals("HOTEL ROMA", text(row(activity, 1), R.id.msg_text));
		row(activity, 1).performClick();
		assertEquals(APP_PAGE, startedUrl(MainActivity.class));
		assertNothingOpensFromARecycledRow(activity, 2, 1);
	}

	@Test
	public void messagesListBoldsTheLinkAndOpensIt() {
		pinned("app link", done -> PushMessage.saveOrUpdate("Deals at " + APP_PAGE + " today", done));
		pinned("other link", done -> PushMessage.saveOrUpdate("Read http://localhost:8095/blog now", done));
		pinned("plain", done -> PushMessage.saveOrUpdate("Welcome aboard", done));
		CustomActivity activity = page(DrawerPageType.MESSAGES, 3);

		// Rows are matched by their text, not by position, so the order of messages is not
		// asserted. Each message with a URL shows the link image and exactly one bold span
		// covering the URL. A click opens that URL: the app page in MainActivity, any other in
		// TermsActivity.
		for (int position = 0; position < 3; position++) {
			View row = row(activity, position);
			CharSequence shown = ((TextView) row.findViewById(R.id.msg_text)).getText();
			if (shown.toString().equals("Welcome aboard")) {
				assertEquals(View.GONE, row.findViewById(R.id.msg_link_image).getVisibility());
				// The value (position + 1) % 3 picks a different row to reuse. For example, the
				// plain message at position 2 reuses the view of row 0.
				assertNothingOpensFromARecycledRow(activity, position, (position + 1) % 3);
				continue;
			}
			assertEquals(View.VISIBLE, row.findViewById(R.id.msg_link_image).getVisibility());
			StyleSpan[] bold = ((Spanned) shown).getSpans(0, shown.length(), StyleSpan.class);
			assertEquals(1, bold.length);
			String link = shown.subSequence(((Spanned) shown).getSpanStart(bold[0]), ((Spanned) shown).getSpanEnd(bold[0])).toString();
			row.performClick();
			assertEquals(link, startedUrl(link.equals(APP_PAGE) ? MainActivity.class : TermsActivity.class));
		}
	}
}
