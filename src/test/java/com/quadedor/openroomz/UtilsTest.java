/*
 * Fixes by example how Utils parses query strings, reads hotel and place names from query
 * parameters, words the age of a date, and finds a URL in free text.
 */
package com.quadedor.openroomz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;


import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.List;

/** The URL rules that the main page's interception rests on. */
public class UtilsTest extends AppTestCase {

	@Test
	public void queryParamsDecodeAndCollectRepeatedKeys() {
		// Repeated keys keep their values in order, %20 decodes to a space, and a key with no
		// value maps to a list holding one empty string.
		Map<String, List<String>> params = Utils.getQueryParams("http://app.localhost/?a=1&a=x%20y&flag");
		assertEquals(Arrays.asList("1", "x y"), params.get("a"));
		assertEquals(Arrays.asList(""), params.get("flag"));
		// A URL with no query gives an empty map, not null.
		assertTrue(Utils.getQueryParams("http://app.localhost/").isEmpty());
	}

	@Test
	public void anEmptyHotelNameIsNull() {
		assertNull(Utils.getHotelName("http://app.localhost/h?fileName="));
	}

	@Test
	public void aPlaceWithoutAColonIsUsedWholeAndNoPlaceIsNull() {
		assertEquals("Rome", Utils.getPlaceName("http://app.localhost/s?destination=Rome"));
		assertNull(Utils.getPlaceName("http://app.localhost/s?x=1"));
	}

	@Test
	public void timeSinceUsesTheLargestUnit() {
		Context context = RuntimeEnvironment.getApplication();
		long day = 24L * 60 * 60 * 1000;
		// Each age is worded in its largest whole unit: 400 days is 1 year, 45 days is 1 month,
		// and 61 seconds is 1 minute. The extra second in two cases keeps the age just past the
		// unit boundary.
		assertEquals("1 year ago", Utils.getFormattedTimeSince(new Date(System.currentTimeMillis() - 400 * day), context));
		assertEquals("1 month ago", Utils.getFormattedTimeSince(new Date(System.currentTimeMillis() - 45 * day), context));
		assertEquals("2 days ago", Utils.getFormattedTimeSince(new Date(System.currentTimeMillis() - 2 * day - 1000), context));
		assertEquals("3 hours ago", Utils.getFormattedTimeSince(new Date(System.currentTimeMillis() - 3 * 3600 * 1000 - 1000), context));
		assertEquals("1 minute ago", Utils.getFormattedTimeSince(new Date(System.currentTimeMillis() - 61 * 1000), context));
		assertEquals("just now", Utils.getFormattedTimeSince(new Date(), context));
	}

	@Test
	public void urlInTextRunsToTheFirstSpaceAndPrefersHttps() {
		assertEquals("http://a.b/c", Utils.getUrlInText("see http://a.b/c now"));
		assertEquals("https://x.y", Utils.getUrlInText("http://a.b and https://x.y"));
		assertNull(Utils.getUrlInText("no link"));
	}
}
