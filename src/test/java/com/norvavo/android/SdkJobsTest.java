/*
 * Robolectric tests that run the SDK's background jobs end to end against a test server. Each test
 * logs in through helpers shared with SdkLoginTest and SdkReportTest, then sets off one job: logs,
 * a crash, an update, permission NONE, market mode, conditions, shakes, an offline packet or a
 * custom view screenshot. Results are checked in the server's received text or in the framework
 * shadows. Received packets stay between runs, so text made unique by System.nanoTime() ties each
 * assertion to its own test.
 */
package com.norvavo.android;

import static com.norvavo.android.SdkLoginTest.window;
import static com.norvavo.android.SdkReportTest.received;
import static com.norvavo.android.SdkReportTest.sendProblem;
import static com.norvavo.android.SdkReportTest.startAndLogIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.widget.EditText;
import android.widget.RatingBar;

import com.norvavo.android.config.Configuration;
import com.norvavo.android.dialog.PasswordLoginDialog;
import com.norvavo.android.dialog.ReportDialog;
import com.norvavo.android.inject.AppInjector;
import com.norvavo.android.logic.MarketClient;
import com.norvavo.android.session.Storage;
import com.norvavo.android.ui.FeedbackActivity;
import com.norvavo.android.ui.ProblemActivity;
import com.norvavo.android.util.monitor.ActivityLifecycleMonitorInterface;
import com.quadedor.openroomz.AppTestCase;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Logs, crashes, the update notice, the kill switch, shakes and market mode, against the SDK server. */
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SdkJobsTest extends AppTestCase {

	/**
	 * Puts back the default server data, so a test that changes login_bootstrap or makes the
	 * server unavailable does not affect the next test.
	 */
	@After
	public void restoreServerData() {
		SdkLoginTest.serverData();
	}

	/** The SDK's start as the app's ORDelegate makes it, with this mode. */
	private static boolean startSdk(Applause.Mode mode, boolean withUTest) {
		// Takes the API key and server URL from the app's resources, so only the mode and the
		// uTest flag differ from the app's own start.
		return Applause.startNewSession(app(), new Configuration.Builder(app())
				.withAPIKey(com.quadedor.openroomz.R.string.sdk_api_key).withMode(mode).withUTestEnabled(withUTest)
				.withServerURL(app().getString(com.quadedor.openroomz.R.string.sdk_server_url)).build());
	}

	/**
	 * The app's own start is in QA mode: its login dialog goes, also from the foreground listeners
	 * that would show it again, before a start of the test's own.
	 */
	private static void dropTheAppsStart() {
		// The dialog is removed from the window manager and then unregistered as a lifecycle
		// listener before the reset. Without the unregister, a later foreground event would show
		// it again.
		PasswordLoginDialog qaLogin = window(PasswordLoginDialog.class);
		((android.view.WindowManager) app().getSystemService(Context.WINDOW_SERVICE)).removeViewImmediate(qaLogin);
		AppInjector.getInstance(ActivityLifecycleMonitorInterface.class).unregister(qaLogin);
		SdkReset.reset();
	}

	@Test
	public void logsAtOrAboveTheServersLevelArriveAsLogMessages() throws Exception {
		startAndLogIn();
		// A unique mark picks out this run's lines in the received text.
		String mark = String.valueOf(System.nanoTime());
		Log.w("Booking", "slow page " + mark);
		Log.d("Booking", "page shown " + mark);
		// A native WARNING log with a file, a line and an exception text.
		NativeLog.nativeLog("WARNING", "booking.cpp", 12, "render", "Booking", "native slow " + mark, "render stalled");
		sendProblem("Closing the log packet " + mark);
		// received("") gives the text the server has received, which the assertions search.
		String packets = received("");
		// A log with an exception keeps the caller's text and carries the exception as debug info.
		assertTrue(packets.contains("\"message\":\"native slow " + mark + " java.lang.Throwable: render stalled\""));
		// The native call's file and line are sent along as plain fields.
		assertTrue(packets.contains("\"file\":\"booking.cpp\",\"line\":12"));
		assertTrue(packets.contains("{\"group\":\"LOG\""));
		assertTrue(packets.contains("\"message\":\"slow page " + mark + "\""));
		// The Log.w line arrives with its tag and its level name.
		assertTrue(packets.contains("\"tag\":\"Booking\",\"level\":\"WARNING\""));
		// The DEBUG line is absent while the WARNING line is present, so the session's level lets
		// the one through and not the other.
		assertFalse(packets.contains("page shown " + mark));
	}

	@Test
	public void aCrashIsStoredAndArrivesAtTheNextStart() throws Exception {
		startAndLogIn();
		// Marked by time: thread ids repeat from one test run to the next, received packets stay.
		String crash = "booking state lost " + System.nanoTime();
		// An uncaught exception on its own thread, which is left for the SDK to handle.
		Thread crashing = new Thread(() -> {
			throw new IllegalStateException(crash);
		});
		crashing.start();
		crashing.join();
		// The crash file is looked for in the first session folder that is listed.
		File[] sessions = Storage.getSessionsDir(app()).listFiles();
		waitFor("the crash stored", () -> new File(sessions[0], Storage.CRASH_FILE).isFile());
		// At this point the crash is stored but not yet sent.
		assertFalse(received("").contains(crash));

		// The next start of the SDK, with the tester's stored credentials.
		SdkReset.reset();
		// A fresh start in QA mode with uTest enabled, as the app itself starts.
		assertTrue(startSdk(Applause.Mode.QA, true));
		waitFor("the crash at the server", () -> received("").contains(crash));
		// The crash message is the exception class, then " -> ", then the exception's message.
		assertTrue(received("").contains("\"type\":\"CRASH\",\"message\":\"java.lang.IllegalStateException -> " + crash + "\""));
	}

	@Test
	public void anUpdateLinkAtLoginShowsANotificationThatOpensIt() throws Exception {
		// The login answer carries an update link and version 7 named 1.3.
		SdkLoginTest.serverData("login_bootstrap={\"permissions\":\"FULL\",\"update\":{\"link\":\"http://localhost:8095/openroomz-1.3.apk\",\"changelog\":\"\",\"current_version\":{\"number\":7,\"name\":\"1.3\"}}}");
		startAndLogIn();
		NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		String title = app().getString(R.string.applause_notification_update_title, app().getString(com.quadedor.openroomz.R.string.app_name));
		// The notification is found by its title, which contains the app name.
		waitFor("update notification", () -> shadowOf(notifications).getAllNotifications().stream()
				.anyMatch(n -> title.equals(String.valueOf(shadowOf(n).getContentTitle()))));
		Notification update = shadowOf(notifications).getAllNotifications().stream()
				.filter(n -> title.equals(String.valueOf(shadowOf(n).getContentTitle()))).findFirst().get();
		// The text combines the version name with the version number in parentheses.
		assertEquals("Version 1.3 (7) is available", String.valueOf(shadowOf(update).getContentText()));
		// The notification's PendingIntent holds a VIEW intent for the link.
		Intent open = shadowOf(update.contentIntent).getSavedIntent();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("http://localhost:8095/openroomz-1.3.apk", open.getDataString());
	}

	@Test
	public void permissionNoneAtLoginBlocksTheApp() {
		// The login answer gives permission NONE.
		SdkLoginTest.serverData("login_bootstrap={\"permissions\":\"NONE\"}");
		startAndLogIn();
		waitFor("the blocked toast", () -> app().getString(R.string.applause_toast_application_blocked).equals(ShadowToast.getTextOfLatestToast()));
		// After the toast, the app's own process is killed.
		assertTrue(org.robolectric.shadows.ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void marketModeLogsInAnonymouslyWithoutAnyDialog() {
		// Touching app() creates the lazily loaded app, whose own start shows the login dialog
		// that dropTheAppsStart removes.
		app();
		dropTheAppsStart();
		assertTrue(startSdk(Applause.Mode.MARKET, true));
		// MARKET mode gives a MarketClient.
		assertTrue(Applause.getClient() instanceof MarketClient);
		waitFor("online session", SdkLoginTest::online);
		assertNull(SdkLoginTest.find(PasswordLoginDialog.class));
		// Nothing is stored under the username key, so the login was anonymous.
		assertEquals("", app().getSharedPreferences("auth_storage", 0).getString("username", ""));
	}

	@Test
	public void theInitialConditionGoesWithLoginAndAChangeIsSent() throws Exception {
		// The condition filter turns on the screen, power, location and networking groups.
		SdkLoginTest.serverData("login_bootstrap={\"permissions\":\"FULL\",\"configuration\":{\"logging_level\":\"WARNING\",\"condition_filter\":{\"screen\":true,\"power\":true,\"location\":true,\"networking\":true}}}");
		// A device without Wi-Fi has no Wi-Fi network info.
		shadowOf((android.net.ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(android.net.ConnectivityManager.TYPE_WIFI, null);
		startAndLogIn();
		// The last name after sorting is taken as the latest login.
		File[] logins = SdkReportTest.RECEIVED.listFiles((dir, name) -> name.startsWith("login-"));
		java.util.Arrays.sort(logins);
		String login = SdkLoginTest.read(logins[logins.length - 1].toPath());
		assertTrue(login, login.contains("\"initial_condition\":{"));
		assertTrue(login, login.contains("\"screen\":{"));
		assertTrue(login, login.contains("\"colors\":4294967296"));
		assertTrue(login, login.contains("\"wifi\":{"));

		// Location is hooked by the login's thread; its updates still arrive.
		android.location.LocationManager locations = (android.location.LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		// Waits until the SDK has registered a GPS listener, then feeds it one fix.
		waitFor("location hooked", () -> !shadowOf(locations).getLocationUpdateListeners(android.location.LocationManager.GPS_PROVIDER).isEmpty());
		android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
		fix.setLatitude(48.85);
		fix.setLongitude(2.35);
		shadowOf(locations).simulateLocation(fix);

		// A battery broadcast at level 42 of 100, sent as a change for the power condition.
		app().sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 42).putExtra(BatteryManager.EXTRA_SCALE, 100));
		String mark = String.valueOf(System.nanoTime());
		sendProblem("Closing the condition packet " + mark);
		String packets = received("");
		// Starts at the last session_key before the mark, which is the packet that holds the
		// closing problem.
		String packet = packets.substring(packets.lastIndexOf("{\"session_key\"", packets.indexOf(mark)));
		assertTrue(packet, packet.contains("{\"group\":\"CONDITION\""));
		assertTrue(packet, packet.contains("\"power\":{"));
		assertTrue(packet, packet.contains("\"location\":{"));
	}

	/**
	 * Sends one accelerometer reading to every registered listener.
	 */
	private static void accelerometer(float x, float y, float z) {
		SensorManager sensors = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {x, y, z}).build());
	}

	/** A still moment, then a jolt. */
	private static void shake() throws InterruptedException {
		// The still reading and the jolt are 200 ms apart.
		accelerometer(0, 0, 9.8f);
		Thread.sleep(200);
		accelerometer(100, 100, 9.8f);
	}

	/**
	 * Called before the SDK starts, so that getDefaultSensor finds an accelerometer.
	 */
	private static void addAccelerometer() {
		SensorManager sensors = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
	}

	@Test
	public void aShakeOpensTheProblemReport() throws Exception {
		addAccelerometer();
		startAndLogIn();
		// Cleared so that the next started activity is the one opened by the shake.
		shadowOf(app()).clearNextStartedActivities();
		shake();
		waitFor("problem screen", () -> shadowOf(app()).peekNextStartedActivity() != null);
		assertEquals(ProblemActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void withoutUTestAShakeOpensTheReportDialogWhoseFeedbackNeedsARatingAndArrives() throws Exception {
		addAccelerometer();
		// Replaces the app's own start with one that has uTest disabled.
		dropTheAppsStart();
		assertTrue(startSdk(Applause.Mode.QA, false));
		startAndLogIn();
		shadowOf(app()).clearNextStartedActivities();
		shake();
		// Without uTest, the shake shows the report dialog, and its feedback button opens the
		// feedback screen.
		window(ReportDialog.class).findViewById(R.id.applause_report_dialog_feedback).performClick();
		waitFor("feedback screen", () -> shadowOf(app()).peekNextStartedActivity() != null);
		Intent intent = shadowOf(app()).getNextStartedActivity();
		assertEquals(FeedbackActivity.class.getName(), intent.getComponent().getClassName());
		// The feedback screen is built from the intent that was actually started.
		FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class, intent).setup().get();

		activity.findViewById(R.id.applause_send_report).performClick();
		// Sending with no rating gives a toast and leaves the screen open.
		assertEquals(app().getString(R.string.applause_feedback_toast_no_rating), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());

		String comment = "Lovely hotel pictures " + System.nanoTime();
		((RatingBar) activity.findViewById(R.id.applause_feedback_rating_bar)).setRating(4);
		((EditText) activity.findViewById(R.id.applause_report_message_edit)).setText(comment);
		activity.findViewById(R.id.applause_send_report).performClick();
		// With a rating of 4 and a comment, sending closes the screen.
		assertTrue(activity.isFinishing());
		waitFor("the feedback at the server", () -> received("").contains(comment));
		String packet = received("");
		// Starts at the FEEDBACK message that holds this comment.
		packet = packet.substring(packet.lastIndexOf("{\"type\":\"FEEDBACK\"", packet.indexOf(comment)));
		// The feedback arrives with one attachment.
		assertTrue(packet, packet.startsWith("{\"type\":\"FEEDBACK\",\"message\":\"" + comment + "\",\"num_attachments\":1,"));
		assertTrue(packet, packet.contains("\"rating\":4}"));
	}

	@Test
	public void aPacketKeptWhileTheServerIsDownArrivesOnReconnection() throws Exception {
		startAndLogIn();
		// From this point the server refuses requests.
		SdkLoginTest.serverData("unavailable=true");
		String text = "Sent while the server was down " + System.nanoTime();
		waitFor("report notification", () -> SdkReportTest.reportNotification() != null);
		// The report notification's PendingIntent opens the problem screen.
		SdkReportTest.reportNotification().contentIntent.send();
		waitFor("problem screen", () -> shadowOf(app()).peekNextStartedActivity() != null);
		ProblemActivity problem = Robolectric.buildActivity(ProblemActivity.class, shadowOf(app()).getNextStartedActivity()).setup().get();
		((EditText) problem.findViewById(R.id.applause_report_message_edit)).setText(text);
		problem.findViewById(R.id.applause_send_report).performClick();
		File session = new File(Storage.getSessionsDir(app()), SdkLoginTest.sessionKey());
		// The packet waits as a messages_ file in the session folder while the session runs
		// offline.
		waitFor("the packet kept", () -> session.list((dir, name) -> name.startsWith("messages_")).length > 0
				&& Applause.getClient().getActiveSession().isOfflineMode());
		assertFalse(received("").contains(text));

		SdkLoginTest.serverData();
		// As the framework announces a connection: with the network's state.
		android.net.ConnectivityManager connectivity = (android.net.ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A connectivity broadcast is what makes the kept packet go out again.
		app().sendBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION)
				.putExtra(android.net.ConnectivityManager.EXTRA_NETWORK_INFO, connectivity.getActiveNetworkInfo()));
		waitFor("the packet at the server", () -> received("").contains(text));
	}

	/** A host view whose content only its ApplauseView method can draw, as a video view's. */
	static class HostVideoView extends android.view.View implements com.norvavo.android.ui.util.ApplauseView {
		/**
		 * The host's video view, which only its drawForScreenshot can draw.
		 */
		HostVideoView(Context context) {
			super(context);
		}

		@Override
		public void drawForScreenshot(android.graphics.Canvas canvas) {
			// Fills the whole canvas with red, so a single pixel shows whether this method was
			// drawn.
			canvas.drawColor(android.graphics.Color.RED);
		}
	}

	@Test
	@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
	public void aCustomViewIsDrawnIntoTheScreenshotThroughItsWrapper() throws Exception {
		startAndLogIn();
		// Confirming the welcome dialog clears it out of the way.
		SdkLoginTest.window(com.norvavo.android.dialog.WelcomeDialog.class).findViewById(R.id.applause_welcome_screen_confirm_btn).performClick();
		// The host shows its video in a window of its own.
		android.widget.FrameLayout player = new android.widget.FrameLayout(app());
		HostVideoView video = new HostVideoView(app());
		player.addView(video, new android.widget.FrameLayout.LayoutParams(100, 100));
		android.view.WindowManager windows = (android.view.WindowManager) app().getSystemService(Context.WINDOW_SERVICE);
		android.view.WindowManager.LayoutParams params = new android.view.WindowManager.LayoutParams(320, 470);
		params.gravity = android.view.Gravity.TOP | android.view.Gravity.DISPLAY_CLIP_VERTICAL | android.view.Gravity.LEFT;
		windows.addView(player, params);
		// Idling the main looper lets the new window lay out before the screenshot.
		shadowOf(android.os.Looper.getMainLooper()).idle();

		SdkReportTest.reportNotification().contentIntent.send();
		waitFor("problem screen", () -> shadowOf(app()).peekNextStartedActivity() != null);
		// The screenshot taken for the report is the first item's file.
		String path = com.norvavo.android.inject.AppInjector.getInstance(com.norvavo.android.messages.Report.class).reportItems.get(0).screenshotPath;
		android.graphics.Bitmap screenshot = SdkReportTest.decoded(path);
		// Point 50,50 lies inside the 100 by 100 video, so it is red only if drawForScreenshot was
		// drawn into the screenshot.
		assertEquals(android.graphics.Color.RED, screenshot.getPixel(50, 50));
		// After the screenshot, the video is back inside its player.
		assertEquals(player, video.getParent());
	}
}
