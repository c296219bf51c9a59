/*
 * Checks how the SDK starts with the app and how the types it uses behave: session start, the
 * path-keyed Tree, parsing of permission and identify values, packet storage, key-value files, GL
 * view capture, the lifecycle monitor and the bitmap cache. Each test runs after the app's
 * Application has started under Robolectric. AppTestCase clears the SDK and Parse static state
 * after each test, so the session the first test finds is the one made at app start.
 */
package com.norvavo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.GLSurfaceView;

import com.norvavo.android.common.SessionInfo;
import com.norvavo.android.common.Tree;
import com.norvavo.android.config.Configuration;
import com.norvavo.android.exception.ApplauseUncaughtExceptionHandler;
import com.norvavo.android.inject.AppInjector;
import com.norvavo.android.instrumentations.GLSurfaceViewWrapper;
import com.norvavo.android.logic.IdentifyResult;
import com.norvavo.android.logic.QaClient;
import com.norvavo.android.protocol.model.Bootstrap;
import com.norvavo.android.protocol.model.Permission;
import com.norvavo.android.session.Storage;
import com.norvavo.android.session.TestCycle;
import com.norvavo.android.ui.util.SmallBitmapCache;
import com.norvavo.android.util.Files;
import com.norvavo.android.util.monitor.ActivityLifecycleMonitorInterface;
import com.quadedor.openroomz.AppTestCase;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

/** The SDK's start from the app, and the rules of the types it rests on. */
public class SdkTest extends AppTestCase {

	@Test
	public void appStartStartsTheSessionAndAnEmptyKeyStartsNothing() {
		// App start alone must install a QA client and the SDK's uncaught exception handler. It
		// must also create exactly one session folder, with a name starting with $local$ and
		// holding a session_info file.
		assertTrue(Applause.getClient() instanceof QaClient);
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof ApplauseUncaughtExceptionHandler);
		String[] sessions = Storage.getSessionsDir(app()).list();
		assertEquals(1, sessions.length);
		assertTrue(sessions[0], sessions[0].startsWith("$local$"));
		assertTrue(new File(Storage.getSessionsDir(app()), sessions[0] + "/session_info").isFile());
		SdkLoginTest.window(com.norvavo.android.dialog.PasswordLoginDialog.class);

		// After a reset, a configuration with an empty API key makes startNewSession return false
		// and leaves no client behind.
		SdkReset.reset();
		assertFalse(Applause.startNewSession(app(), new Configuration.Builder(app()).withAPIKey("").build()));
		assertNull(Applause.getClient());
	}

	@Test
	public void treeWritesBranchesAsNestedJsonAndComparesWithoutOrder() throws Exception {
		// Keys are slash-separated paths, so screen/orientation and screen/rotation share one
		// screen object in the JSON. The minified and the pretty output must parse to the same
		// object.
		Tree tree = new Tree();
		tree.setValue("screen/orientation", "landscape");
		tree.setValue("screen/rotation", 90);
		tree.setValue("power", true);
		JSONObject json = new JSONObject(tree.toMinifiedJSON());
		assertEquals("landscape", json.getJSONObject("screen").getString("orientation"));
		assertEquals(90, json.getJSONObject("screen").getInt("rotation"));
		assertEquals(json.toString(), new JSONObject(tree.toJSON()).toString());
		// getValue reads back through the same path and returns the stored Integer 90.
		assertEquals(90, tree.getValue("screen/rotation"));

		// Equality ignores the order in which values were set: the same three values set in
		// reverse order compare equal, and changing one value breaks equality.
		Tree reordered = new Tree();
		reordered.setValue("power", true);
		reordered.setValue("screen/rotation", 90);
		reordered.setValue("screen/orientation", "landscape");
		assertEquals(tree, reordered);
		reordered.setValue("screen/rotation", 180);
		assertNotEquals(tree, reordered);

		Tree sizes = new Tree();
		// An array value is written as a JSON array, and the int 2 in the double array reads back
		// as 2.0.
		sizes.setValue("sizes", new double[] {1.5, 2});
		assertEquals(2.0, new JSONObject(sizes.toMinifiedJSON()).getJSONArray("sizes").getDouble(1), 0);
	}

	@Test
	public void permissionParsesWireValuesAndDefaultsToFull() {
		// Only the exact upper-case names match. Empty, null and lower-case input all fall back to
		// FULL, and toString gives back the wire name.
		assertEquals(Permission.NONE, Permission.fromString("NONE"));
		assertEquals(Permission.DONT_LOG, Permission.fromString("DONT_LOG"));
		assertEquals(Permission.FULL, Permission.fromString(""));
		assertEquals(Permission.FULL, Permission.fromString(null));
		assertEquals(Permission.FULL, Permission.fromString("none"));
		assertEquals("DONT_LOG", Permission.DONT_LOG.toString());
	}

	@Test
	public void identifyStatusesMapToTheirResults() {
		// The server statuses BAD_MODE and BAD_LIBRARY map to WRONG_MODE and WRONG_LIBRARY. A
		// wrong library is not OK, while INTERNAL_ERROR still counts as OK.
		assertEquals(IdentifyResult.WRONG_MODE, IdentifyResult.fromString("BAD_MODE"));
		assertEquals(IdentifyResult.WRONG_LIBRARY, IdentifyResult.fromString("BAD_LIBRARY"));
		assertFalse(IdentifyResult.fromString("BAD_LIBRARY").isOK());
		assertTrue(IdentifyResult.fromString("INTERNAL_ERROR").isOK());
	}

	@Test
	public void storageKeepsItsOpenPacketAcrossAKeyChangeAndANewSessionKeepsNoKey() throws Exception {
		// The storage starts under a local key, and the message goes into its open packet. After
		// the switch to server-key that same packet is still the next one, and read returns the
		// message followed by a comma.
		Storage storage = Storage.fromApi(app(), new SessionInfo("", "$local$packets", Bootstrap.getDefault(), TestCycle.getDefault()));
		storage.storeMessage("{\"n\":1}");
		storage.updateSessionInfo(new SessionInfo("", "server-key", Bootstrap.getDefault(), TestCycle.getDefault()));
		assertEquals("{\"n\":1},", storage.nextPacket().read());

		// Without its folder no packet file opens, and the message is not stored.
		File folder = new File(Storage.getSessionsDir(app()), "server-key");
		// listFiles must return non-null here, so the key change must already have created the
		// server-key folder. Every file is deleted first, because delete only removes an empty
		// folder.
		for (File file : folder.listFiles()) {
			file.delete();
		}
		assertTrue(folder.delete());
		// A null return from storeMessage is how the failed store shows.
		assertNull(storage.storeMessage("{\"n\":2}"));

		// A default SessionInfo written to a file reads back with no session key and equal to the
		// default, so a new session carries no key over.
		File info = new File(app().getFilesDir(), "session_info");
		SessionInfo.getDefault().writeToFile(info);
		assertNull(SessionInfo.readFromFile(info).getSessionKey());
		assertEquals(SessionInfo.getDefault(), SessionInfo.readFromFile(info));
	}

	@Test
	public void keyValueFilesKeepColonsInValues() {
		// Only the first colon splits key from value, and the spaces around both are trimmed. So
		// "checkout : 10:30" gives the key checkout and the value 10:30.
		assertEquals("10:30", Files.readMap(new ByteArrayInputStream("checkout : 10:30\n".getBytes())).get("checkout"));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aGlViewIsCapturedUprightWithRedAndBlueInPlace() {
		// A view 1 pixel wide and 2 high makes savePixels read two pixels, one per row.
		GLSurfaceView view = new GLSurfaceView(app());
		view.layout(0, 0, 1, 2);
		GLSurfaceViewWrapper wrapper = new GLSurfaceViewWrapper(view);
		// GL hands back the bottom row first, each pixel as R, G, B, A bytes.
		wrapper.wrap((GL) Proxy.newProxyInstance(SdkTest.class.getClassLoader(), new Class<?>[] {GL.class, GL10.class}, (proxy, method, args) -> {
			if (method.getName().equals("glReadPixels")) {
				((IntBuffer) args[6]).put(new int[] {0xFF0000FF, 0xFF00FF00});
			}
			return null;
		}));
		// The first int supplied is the bottom row and must appear at y = 1 as red; the second
		// must appear at y = 0 as green. So the capture flips the rows and keeps red and blue in
		// their places.
		Bitmap shot = wrapper.savePixels();
		assertEquals(Color.GREEN, shot.getPixel(0, 0));
		assertEquals(Color.RED, shot.getPixel(0, 1));
	}

	@Test
	public void lifecycleMonitorIsOneAndCountsStartedActivities() {
		// The injector hands out the same monitor each time. Registering the listener twice still
		// yields one event per change. Stopping the first of two started activities sends nothing;
		// only stopping the last one sends background.
		ActivityLifecycleMonitorInterface monitor = AppInjector.getInstance(ActivityLifecycleMonitorInterface.class);
		assertSame(monitor, AppInjector.getInstance(ActivityLifecycleMonitorInterface.class));
		List<String> events = new ArrayList<>();
		ActivityLifecycleMonitorInterface.CallbackListener listener = new ActivityLifecycleMonitorInterface.CallbackListener() {
			@Override
			public void wentToForeground() {
				events.add("foreground");
			}

			@Override
			public void wentToBackground() {
				events.add("background");
			}
		};
		monitor.register(listener);
		monitor.register(listener);
		ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
		ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
		first.pause().stop();
		assertEquals(List.of("foreground"), events);
		second.pause().stop();
		assertEquals(List.of("foreground", "background"), events);
	}

	@Test
	public void bitmapCacheKeepsTheNewestWithinItsSizeAndAllowsNulls() {
		// Each 10 by 10 ARGB_8888 bitmap counts 400 bytes, so the cache holds 800 bytes. The third
		// put therefore drops a, the least recently used entry.
		Bitmap bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
		SmallBitmapCache cache = new SmallBitmapCache(2 * bitmap.getByteCount());
		cache.put("a", bitmap);
		cache.put("b", Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
		cache.put("c", Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
		assertNull(cache.get("a"));
		assertTrue(cache.get("c") != null);

		// A null bitmap or a null key is accepted without an error and reads back as null.
		// evictAll empties the cache.
		cache.put("failed", null);
		assertNull(cache.get("failed"));
		cache.put(null, bitmap);
		assertNull(cache.get(null));
		cache.evictAll();
		assertNull(cache.get("c"));
	}
}
