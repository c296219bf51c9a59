package com.norvavo.android;

import static com.norvavo.android.SdkLoginTest.online;
import static com.norvavo.android.SdkLoginTest.window;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.norvavo.android.dialog.PasswordLoginDialog;
import com.norvavo.android.ui.ProblemActivity;
import com.quadedor.openroomz.AppTestCase;
import com.quadedor.openroomz.SplashScreen;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Paths;

/** The SDK's report jobs, from the app's start to what arrives at the SDK server replacement. */
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SdkReportTest extends AppTestCase {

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
		waitFor("online session", SdkLoginTest::online);
	}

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

	private static Notification reportNotification() {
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
		reportNotification().contentIntent.send();
		waitFor("problem screen", () -> shadowOf(app()).peekNextStartedActivity() != null);
		Intent problem = shadowOf(app()).getNextStartedActivity();
		assertEquals(ProblemActivity.class.getName(), problem.getComponent().getClassName());

		ProblemActivity activity = Robolectric.buildActivity(ProblemActivity.class, problem).setup().get();
		EditText description = (EditText) activity.findViewById(R.id.applause_report_message_edit);
		description.setText("too short");
		activity.findViewById(R.id.applause_send_report).performClick();
		assertEquals(app().getString(R.string.applause_problem_toast_no_message), ShadowToast.getTextOfLatestToast());

		String text = "The booking page stays blank " + System.nanoTime();
		description.setText(text);
		activity.findViewById(R.id.applause_send_report).performClick();
		assertTrue(activity.isFinishing());
		waitFor("the report at the server", () -> received("").contains(text));
		String packet = received("");
		assertTrue(packet.contains("\"type\":\"PROBLEM\""));
		String issue = packet.substring(packet.indexOf("\"issue_id\":\"", packet.indexOf(text)) + 12);
		File screenshot = new File(RECEIVED, "screenshot_0_" + issue.substring(0, issue.indexOf('"')) + ".png");
		waitFor("the screenshot at the server", screenshot::isFile);
	}
}
