package com.quadedor.openroomz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;


import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Map;
import java.util.List;

/** The URL rules that the main page's interception (job A9) rests on. */
public class UtilsTest extends AppTestCase {

	@Test
	public void queryParamsDecodeAndCollectRepeatedKeys() {
		Map<String, List<String>> params = Utils.getQueryParams("http://app.localhost/?a=1&a=x%20y&flag");
		assertEquals(Arrays.asList("1", "x y"), params.get("a"));
		assertEquals(Arrays.asList(""), params.get("flag"));
		assertTrue(Utils.getQueryParams("http://app.localhost/").isEmpty());
	}

	@Test
	public void hotelNameTurnsUnderscoresIntoSpaces() {
		assertEquals("Grand Hotel", Utils.getHotelName("http://app.localhost/h?fileName=Grand_Hotel"));
		assertNull(Utils.getHotelName("http://app.localhost/h?fileName="));
	}

	@Test
	public void placeNameTakesThePartAfterTheColonOrTheQuery() {
		assertEquals("Paris", Utils.getPlaceName("http://app.localhost/s?destination=loc:Paris"));
		assertEquals("Rome", Utils.getPlaceName("http://app.localhost/s?destination=Rome"));
		assertEquals("Oslo", Utils.getPlaceName("http://app.localhost/s?query=Oslo"));
		assertNull(Utils.getPlaceName("http://app.localhost/s?x=1"));
	}

	@Test
	public void appUrlsMatchUrlPartsAndSwapUrlsMatchWhole() {
		Context context = RuntimeEnvironment.getApplication();
		assertTrue(Utils.isMyAppUrl(context.getString(R.string.main_url), context));
		assertTrue(Utils.isMyAppUrl("HTTP://APP.LOCALHOST:8095/x", context));
		assertFalse(Utils.isMyAppUrl("http://127.0.0.1:9/booking", context));
		assertTrue(Utils.isToSwapUrl("http://APP.localhost:8095/", context));
		assertFalse(Utils.isToSwapUrl("http://app.localhost:8095/?x=1", context));
	}
}
