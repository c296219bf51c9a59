/*
 * Runs the SDK's reporting jobs from a password login to what the SDK server writes into its
 * received directory. The report notification's content intent starts ProblemActivity; Robolectric
 * only records that start, so tests build the activity themselves from the recorded intent. Sent
 * reports are read back by joining every packet file, and the issue id found after the report's
 * unique text names the screenshot file the server received. Screenshot editing and deleting go
 * through ScreenshotEditorActivity and the Report the injector holds, whose items list the tests
 * inspect.
 */
package com.norvavo.android;

import static com.norvavo.android.SdkLoginTest.online;
import static com.norvavo.android.SdkLoginTest.window;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.norvavo.android.dialog.PasswordLoginDialog;
import com.norvavo.android.dialog.TestCycleDialog;
import com.norvavo.android.inject.AppInjector;
import com.norvavo.android.ui.HorizontalList;
import com.norvavo.android.ui.ScreenshotEditorActivity;
import com.norvavo.android.ui.overlay.OverlayView;
import com.norvavo.android.ui.ProblemActivity;
import com.quadedor.openroomz.AppTestCase;
import com.quadedor.openroomz.SplashScreen;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

/** The SDK's report jobs, from the app's start to what arrives at the SDK server replacement. */
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SdkReportTest extends AppTestCase {

	/**
	 * Directory the server writes received packets and screenshot files into.
	 */
	static final File RECEIVED = new File("/tmp/openroomz-servers/sdk-received");

	@After
	public void restoreServerData() {
		SdkLoginTest.serverData();
	}

	/** Starts the app and logs in with a password, as a tester does. */
	static void startAndLogIn() {
		Robolectric.buildActivity(SplashScreen.class).setup();
		PasswordLoginDialog dialog = window(PasswordLoginDialog.class);
		((EditText) dialog.findViewById(R.id.applause_login_email_edit)).setText("tester@openroomz.localhost");
		((EditText) dialog.findViewById(R.id.applause_login_password_edit)).setText("secret1");
		dialog.findViewById(R.id.applause_login_btn_login).performClick();
		// A server key, not a local one, marks the login as done.
		waitFor("online session", SdkLoginTest::online);
		// The dialog closes on the main thread after the login, and turns shake detection back on.
		waitFor("login dialog closed", () -> SdkLoginTest.find(PasswordLoginDialog.class) == null);
	}

	/**
	 * Joins every file whose name starts with "packet-"; callers search the result with contains
	 * and indexOf. When the directory is missing listFiles gives null, read as no files, so the
	 * result is "".
	 */
	static String received(String what) {
		StringBuilder all = new StringBuilder();
		File[] files = RECEIVED.listFiles();
		for (File file : files == null ? new File[0] : files) {
			if (file.getName().startsWith("packet-")) {
				all.append(SdkLoginTest.read(file.toPath()));
			}
		}
		return all.toString();
	}

	/**
	 * Returns the first notification whose text equals the report text, or null. String.valueOf
	 * turns a missing text into "null", so such a notification compares false instead of throwing.
	 */
	static Notification reportNotification() {
		NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification n : shadowOf(notifications).getAllNotifications()) {
			if (app().getString(R.string.applause_notification_text_report).equals(String.valueOf(shadowOf(n).getContentText()))) {
				return n;
			}
		}
		return null;
	}

	@Test
	public void theReportNotificationOpensAProblemReportThatArrivesWithItsScreenshot() throws Exception {
		startAndLogIn();
		waitFor("report notification", () -> reportNotification() != null);
		// Sending the PendingIntent makes Robolectric record the started activity; nothing is
		// launched.
		reportNotification().contentIntent.send();
		waitFor("problem screen", () -> shadowOf(app()).peekNextStartedActivity() != null);
		// peek left the intent in place; get takes it off the queue.
		Intent problem = shadowOf(app()).getNextStartedActivity();
		assertEquals(ProblemActivity.class.getName(), problem.getComponent().getClassName());

		ProblemActivity activity = Robolectric.buildActivity(ProblemActivity.class, problem).setup().get();
		EditText description = (EditText) activity.findViewById(R.id.applause_report_message_edit);
		// This text is refused with the no-message toast and the screen stays open.
		description.setText("too short");
		activity.findViewById(R.id.applause_send_report).performClick();
		assertEquals(app().getString(R.string.applause_problem_toast_no_message), ShadowToast.getTextOfLatestToast());

		// nanoTime makes the text unique, so it can be told apart from reports that earlier tests
		// left at the server.
		String text = "The booking page stays blank " + System.nanoTime();
		description.setText(text);
		activity.findViewById(R.id.applause_send_report).performClick();
		assertTrue(activity.isFinishing());
		waitFor("the report at the server", () -> received("").contains(text));
		String packet = received("");
		assertTrue(packet.contains("\"type\":\"PROBLEM\""));
		// Finds the first issue_id after the report text and skips the 12 characters of
		// "\"issue_id\":\""; the next quote then ends the id, as "abc" in ..."issue_id":"abc"...
		String issue = packet.substring(packet.indexOf("\"issue_id\":\"", packet.indexOf(text)) + 12);
		// The server names an uploaded screenshot by its index, 0 here, and the issue id.
		File screenshot = new File(RECEIVED, "screenshot_0_" + issue.substring(0, issue.indexOf('"')) + ".png");
		waitFor("the screenshot at the server", screenshot::isFile);
	}

	/** Opens a problem report from the report notification and sends it with this text. */
	static void sendProblem(String text) throws Exception {
		waitFor("report notification", () -> reportNotification() != null);
		reportNotification().contentIntent.send();
		waitFor("problem screen", () -> shadowOf(app()).peekNextStartedActivity() != null);
		ProblemActivity activity = Robolectric.buildActivity(ProblemActivity.class, shadowOf(app()).getNextStartedActivity()).setup().get();
		((EditText) activity.findViewById(R.id.applause_report_message_edit)).setText(text);
		activity.findViewById(R.id.applause_send_report).performClick();
		waitFor("the report at the server", () -> received("").contains(text));
	}

	@Test
	public void severalTestCyclesAreChosenInTheDialogAndSentInEveryPacket() throws Exception {
		// Two cycles, the second with an empty name, which the dialog shows as "#12".
		SdkLoginTest.serverData("test_cycles=[{\"id\":11,\"name\":\"Smoke\"},{\"id\":12,\"name\":\"\"}]");
		startAndLogIn();
		TestCycleDialog dialog = window(TestCycleDialog.class);
		ListView cycles = (ListView) dialog.findViewById(R.id.applause_testcycles_users_list);
		// Read without waiting: the list is filled by the time the dialog is found.
		assertEquals(2, cycles.getAdapter().getCount());
		View second = cycles.getAdapter().getView(1, null, cycles);
		assertEquals("#12", ((TextView) second.findViewById(R.id.applause_test_cycle_name)).getText().toString());
		cycles.performItemClick(second, 1, 1);

		String text = "Cycle twelve report " + System.nanoTime();
		sendProblem(text);
		String packet = received("");
		// The last packet start before the report text is the packet holding it, so the check
		// reads that packet alone; the comma keeps 12 from matching a longer number.
		packet = packet.substring(packet.lastIndexOf("{\"session_key\"", packet.indexOf(text)));
		assertTrue(packet, packet.contains("\"ut_test_cycle_id\":12,"));
	}

	@Test
	public void oneTestCycleIsChosenByItself() throws Exception {
		SdkLoginTest.serverData("test_cycles=[{\"id\":11,\"name\":\"Smoke\"}]");
		startAndLogIn();
		String text = "Cycle eleven report " + System.nanoTime();
		sendProblem(text);
		// With one cycle it is taken without a dialog.
		assertEquals(null, SdkLoginTest.find(TestCycleDialog.class));
		String packet = received("");
		packet = packet.substring(packet.lastIndexOf("{\"session_key\"", packet.indexOf(text)));
		assertTrue(packet, packet.contains("\"ut_test_cycle_id\":11,"));
	}

	/** Opens the problem screen from the report notification. */
	private static ProblemActivity openProblem() throws Exception {
		waitFor("report notification", () -> reportNotification() != null);
		reportNotification().contentIntent.send();
		waitFor("problem screen", () -> shadowOf(app()).peekNextStartedActivity() != null);
		return Robolectric.buildActivity(ProblemActivity.class, shadowOf(app()).getNextStartedActivity()).setup().get();
	}

	/**
	 * The list's first child holds the screenshot views; getChildAt returns null past the end,
	 * which the delete test relies on.
	 */
	private static View screenshotRow(ProblemActivity activity, int index) {
		HorizontalList list = (HorizontalList) activity.findViewById(R.id.applause_problem_horizontal_list);
		return ((ViewGroup) list.getChildAt(0)).getChildAt(index);
	}

	/**
	 * Native graphics give real pixels, so the drawn stroke changes the bitmap and sameAs can tell
	 * the two apart.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void theEditorsDrawingIsMergedIntoTheUploadedScreenshot() throws Exception {
		startAndLogIn();
		ProblemActivity problem = openProblem();
		screenshotRow(problem, 0).findViewById(R.id.applause_screenshot_container).performClick();
		Intent intent = shadowOf(app()).getNextStartedActivity();
		assertEquals(ScreenshotEditorActivity.class.getName(), intent.getComponent().getClassName());
		// decoded waits until the screenshot file reads as a whole image.
		Bitmap before = decoded(intent.getStringExtra("screenshot"));

		ScreenshotEditorActivity editor = Robolectric.buildActivity(ScreenshotEditorActivity.class, intent).setup().get();
		OverlayView overlay = (OverlayView) editor.findViewById(R.id.applause_overlay);
		// The bitmap may not be set when setup returns, so the test waits for it.
		waitFor("the screenshot in the editor", () -> overlay.getScreenshotBitmap() != null);
		editor.findViewById(R.id.applause_overlay_spray).performClick();
		// Choosing spray selects its button; pencil is chosen next and draws the stroke.
		assertTrue(editor.findViewById(R.id.applause_overlay_spray).isSelected());
		editor.findViewById(R.id.applause_overlay_pencil).performClick();
		long now = SystemClock.uptimeMillis();
		// One stroke: down at (40,40), twenty moves of 10 px each to (240,240), then up at the
		// last point.
		overlay.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 40, 40, 0));
		for (int step = 1; step <= 20; step++) {
			overlay.dispatchTouchEvent(MotionEvent.obtain(now, now + step, MotionEvent.ACTION_MOVE, 40 + step * 10, 40 + step * 10, 0));
		}
		overlay.dispatchTouchEvent(MotionEvent.obtain(now, now + 30, MotionEvent.ACTION_UP, 240, 240, 0));
		// Going back to the report closes the editor with the drawing kept.
		editor.findViewById(R.id.applause_overlay_go_report).performClick();
		assertTrue(editor.isFinishing());

		String text = "Drawn over the booking page " + System.nanoTime();
		((EditText) problem.findViewById(R.id.applause_report_message_edit)).setText(text);
		problem.findViewById(R.id.applause_send_report).performClick();
		waitFor("the report at the server", () -> received("").contains(text));
		String packet = received("");
		String issue = packet.substring(packet.indexOf("\"issue_id\":\"", packet.indexOf(text)) + 12);
		File uploaded = new File(RECEIVED, "screenshot_0_" + issue.substring(0, issue.indexOf('"')) + ".png");
		Bitmap sent = decoded(uploaded.getPath());
		assertEquals(before.getWidth(), sent.getWidth());
		// Same width but different pixels shows the drawing went into the uploaded image.
		assertFalse(sent.sameAs(before));
	}

	/**
	 * Bytes that are no image, and an overlay path with no file, so the editor never gets a
	 * bitmap; it must still take a touch and the eraser and stay open.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void theEditorTakesATouchAndTheEraserBeforeItsScreenshotIsDecoded() throws Exception {
		File unreadable = new File(app().getCacheDir(), "screenshot_unreadable.png");
		java.nio.file.Files.write(unreadable.toPath(), "not an image".getBytes());
		Intent intent = new Intent(app(), ScreenshotEditorActivity.class).putExtra(ScreenshotEditorActivity.SCREENSHOT, unreadable.getPath())
				.putExtra(ScreenshotEditorActivity.OVERLAY, new File(app().getCacheDir(), "overlay_none.png").getPath());
		ScreenshotEditorActivity editor = Robolectric.buildActivity(ScreenshotEditorActivity.class, intent).setup().get();
		OverlayView overlay = (OverlayView) editor.findViewById(R.id.applause_overlay);
		long now = SystemClock.uptimeMillis();
		// dispatchTouchEvent returns true only when the view handled the event.
		assertTrue(overlay.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 40, 40, 0)));
		editor.findViewById(R.id.applause_overlay_eraser).performClick();
		assertFalse(editor.isFinishing());
	}

	/**
	 * The activity's delete dialog, shown and confirmed. Robolectric's showDialog calls only
	 * onCreateDialog(int); Android builds it through onCreateDialog(int, Bundle), as here.
	 */
	private static void confirmDelete(android.app.Activity activity, int id, android.os.Bundle args) {
		// onCreateDialog is protected, so it is reached by reflection with both parameter types
		// given.
		android.app.Dialog dialog = org.robolectric.util.ReflectionHelpers.callInstanceMethod(activity, "onCreateDialog",
				org.robolectric.util.ReflectionHelpers.ClassParameter.from(int.class, id),
				org.robolectric.util.ReflectionHelpers.ClassParameter.from(android.os.Bundle.class, args));
		dialog.show();
		// The positive button confirms the delete; the dialog must be closed after it.
		dialog.findViewById(R.id.applause_generic_dialog_positive_btn).performClick();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void aLongPressedScreenshotIsDeletedFromTheReport() throws Exception {
		startAndLogIn();
		ProblemActivity problem = openProblem();
		// The report's items; the deletion below shows up in this same list.
		java.util.List<com.norvavo.android.messages.Report.ReportItem> items = AppInjector.getInstance(com.norvavo.android.messages.Report.class).reportItems;
		assertEquals(1, items.size());
		assertTrue(screenshotRow(problem, 0).findViewById(R.id.applause_screenshot_container).performLongClick());
		// The long press records dialog id 1 without building it, so the test builds it with the
		// path argument.
		assertEquals(Integer.valueOf(1), shadowOf(problem).getLastShownDialogId());
		android.os.Bundle args = new android.os.Bundle();
		// The path tells the delete which screenshot to remove.
		args.putString(ProblemActivity.EXTRA_SCREENSHOT_PATH, items.get(0).screenshotPath);
		confirmDelete(problem, 1, args);
		assertTrue(items.isEmpty());
		// No row is left at index 0 once the only screenshot is gone.
		assertEquals(null, screenshotRow(problem, 0));
	}

	@Test
	public void theEditorsDeleteRemovesItsScreenshotAndCloses() throws Exception {
		startAndLogIn();
		ProblemActivity problem = openProblem();
		screenshotRow(problem, 0).findViewById(R.id.applause_screenshot_container).performClick();
		ScreenshotEditorActivity editor = Robolectric.buildActivity(ScreenshotEditorActivity.class, shadowOf(app()).getNextStartedActivity()).setup().get();
		// The editor's delete dialog is id 0 and needs no arguments.
		confirmDelete(editor, 0, new android.os.Bundle());
		assertTrue(editor.isFinishing());
		assertTrue(AppInjector.getInstance(com.norvavo.android.messages.Report.class).reportItems.isEmpty());
	}

	/** The image once its file is written whole (screenshots and uploads are written while the test runs). */
	static Bitmap decoded(String path) {
		// The lambda cannot assign a local variable, so the bitmap is passed out through this
		// reference.
		AtomicReference<Bitmap> image = new AtomicReference<>();
		waitFor(path, () -> {
			try {
				image.set(BitmapFactory.decodeFile(path));
			} catch (RuntimeException stillWriting) {
				image.set(null);
			}
			return image.get() != null;
		});
		return image.get();
	}
}
