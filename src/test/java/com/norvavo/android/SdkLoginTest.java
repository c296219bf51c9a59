/*
 * Drives the SDK's login paths end to end against the server's data file. Each test may rewrite
 * that file through serverData, starts the splash activity, then waits for the SDK's own windows
 * and session to reach the expected state. Dialogs are found among the window manager's root
 * views, not through an activity, and online() tells a server session from a local one by its key.
 * serverData must run before startApp, and the After hook writes the defaults back so no test sees
 * another's changes.
 */
package com.norvavo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.norvavo.android.dialog.DisableAppDialog;
import com.norvavo.android.dialog.PasswordLoginDialog;
import com.norvavo.android.dialog.QuickLoginDialog;
import com.norvavo.android.dialog.WelcomeDialog;
import com.norvavo.android.session.Session;
import com.norvavo.android.util.monitor.WindowManagerWrapper;
import com.quadedor.openroomz.AppTestCase;
import com.quadedor.openroomz.SplashScreen;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * The SDK's login jobs, each through the app's own start against the SDK server replacement. The
 * app starts when a test first touches it, after the test has set the server's data.
 */
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SdkLoginTest extends AppTestCase {

	/**
	 * The file the SDK server reads its data from; serverData overwrites it whole on each call.
	 */
	static final Path DATA = Paths.get("/tmp/openroomz-servers/sdk-data/data.properties");
	/**
	 * Read once when the class loads, so every serverData call starts from the same defaults
	 * rather than from the last test's changes.
	 */
	private static final String DEFAULT_DATA = read(Paths.get("stubs/sdk-server/data.properties"));

	/**
	 * Turns an I/O failure into an AssertionError, so static initializers and lambdas can call
	 * this without declaring IOException.
	 */
	static String read(Path file) {
		try {
			return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Counts writes over the whole run; write n sets the time n seconds ahead, so each new time is
	 * later than the last.
	 */
	private static int writes;

	/** Sets the SDK server's data for this test: the default data with these lines changed. */
	static void serverData(String... lines) {
		// With no lines the defaults are written unchanged.
		String data = DEFAULT_DATA;
		for (String line : lines) {
			// The key is the text before the first '='; for "quick_login=true" it is
			// "quick_login". A line with no '=' makes indexOf return -1 and substring throw.
			String key = line.substring(0, line.indexOf('='));
			// Multiline mode makes ^ and $ match at each line, so every line for the key becomes
			// empty and the new line is appended at the end; Pattern.quote keeps characters such
			// as '.' in a key literal.
			data = data.replaceAll("(?m)^" + java.util.regex.Pattern.quote(key) + "=.*$", "") + "\n" + line + "\n";
		}
		try {
			// Replaces the file's whole contents.
			Files.write(DATA, data.getBytes(StandardCharsets.UTF_8));
			// A later time than any write before, so the server reads the file again.
			DATA.toFile().setLastModified(System.currentTimeMillis() + 1000L * ++writes);
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * serverData with no lines writes the default data back after every test.
	 */
	@After
	public void restoreServerData() {
		serverData();
	}

	/** The SDK's dialogs are windows of their own; this finds the one of that class. */
	static <T extends View> T window(Class<T> type) {
		// Waits until a window of that type is attached, using the simple class name as the wait's
		// label, then looks it up once more to return it.
		waitFor(type.getSimpleName(), () -> find(type) != null);
		return find(type);
	}

	/**
	 * Returns the first attached root view of that type, or null, so a dismissed dialog whose view
	 * is no longer attached does not count.
	 */
	static <T extends View> T find(Class<T> type) {
		for (View root : new WindowManagerWrapper().extractViewsFromWindow()) {
			if (type.isInstance(root) && root.isAttachedToWindow()) {
				return type.cast(root);
			}
		}
		return null;
	}

	static void startApp() {
		// setup takes the splash activity through create, start and resume; the SDK's login
		// windows follow from that start.
		Robolectric.buildActivity(SplashScreen.class).setup();
	}

	private static void login(PasswordLoginDialog dialog, String email, String password) {
		((EditText) dialog.findViewById(R.id.applause_login_email_edit)).setText(email);
		((EditText) dialog.findViewById(R.id.applause_login_password_edit)).setText(password);
		// The click only starts the login; callers wait for its outcome.
		dialog.findViewById(R.id.applause_login_btn_login).performClick();
	}

	static String sessionKey() {
		Session session = Applause.getClient().getActiveSession();
		// An empty string stands for no session, so callers can test the key without a null check.
		return session == null ? "" : session.getSessionInfo().getSessionKey();
	}

	static boolean online() {
		// Online means a key from the server: neither empty nor starting with the local-session
		// prefix.
		return !sessionKey().startsWith(Session.SESSION_LOCAL_PREFIX) && !sessionKey().isEmpty();
	}

	private static String notificationTexts() {
		NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		StringBuilder texts = new StringBuilder();
		for (android.app.Notification n : shadowOf(notifications).getAllNotifications()) {
			texts.append(shadowOf(n).getContentText()).append('\n');
		}
		return texts.toString();
	}

	@Test
	public void identifyWithoutUsersAsksForAPasswordAndAWrongOneShowsTheError() {
		startApp();
		PasswordLoginDialog dialog = window(PasswordLoginDialog.class);
		login(dialog, "tester@openroomz.localhost", "wrong");
		TextView error = (TextView) dialog.findViewById(R.id.applause_login_error_text);
		// The error text is set only once the server's answer arrives, so the test waits for it.
		waitFor("error text", () -> error.getText().length() > 0);
		assertEquals(app().getString(R.string.applause_login_error_BAD_CREDENTIALS), error.getText().toString());
		assertFalse(online());
	}

	@Test
	public void passwordLoginGetsASessionKeyStoresCredentialsAndShowsTheWelcomeOnce() {
		startApp();
		login(window(PasswordLoginDialog.class), "tester@openroomz.localhost", "secret1");
		waitFor("online session", SdkLoginTest::online);
		assertEquals("tester@openroomz.localhost", app().getSharedPreferences("auth_storage", 0).getString("username", null));
		// The report notification is the sign that the SDK finished its start after the login.
		waitFor("report notification", () -> notificationTexts().contains(app().getString(R.string.applause_notification_text_report)));
		WelcomeDialog welcome = window(WelcomeDialog.class);
		assertTrue(((TextView) welcome.findViewById(R.id.applause_welcome_screen_content)).getText().toString().startsWith("Welcome to the OpenRoomz QA build."));
		// The stored hash records which welcome was shown; the silent-login test presets it so no
		// welcome appears again.
		assertEquals("welcome-1", app().getSharedPreferences("ApplauseSplash", 0).getString("ApplauseSplashHash", null));
	}

	@Test
	public void storedCredentialsLogInSilentlyAtTheNextStart() {
		// commit writes synchronously, so the stored credentials are in place before the app
		// starts.
		app().getSharedPreferences("auth_storage", 0).edit().putString("username", "tester@openroomz.localhost")
				.putString("password", "secret1").commit();
		app().getSharedPreferences("ApplauseSplash", 0).edit().putString("ApplauseSplashHash", "welcome-1").commit();
		startApp();
		waitFor("online session", SdkLoginTest::online);
		// find rather than window, since absence is checked and window would wait for the dialog.
		assertEquals(null, find(PasswordLoginDialog.class));
		assertEquals(null, find(WelcomeDialog.class));
	}

	@Test
	public void quickLoginListsTheUsersAndLogsInTheTappedOne() {
		// With quick login on, the SDK shows the user list instead of the password form.
		serverData("quick_login=true");
		startApp();
		QuickLoginDialog dialog = window(QuickLoginDialog.class);
		ListView users = (ListView) dialog.findViewById(R.id.applause_login_users_list);
		waitFor("users", () -> users.getAdapter() != null && users.getAdapter().getCount() == 1);
		// Builds the row straight from the adapter instead of relying on the ListView's layout of
		// its children.
		View row = users.getAdapter().getView(0, null, users);
		assertEquals("Test Tester", ((TextView) row.findViewById(R.id.applause_user_name)).getText().toString());
		android.widget.ImageView avatar = (android.widget.ImageView) row.findViewById(R.id.applause_user_avatar);
		// The row starts with the bundled avatar; once its drawable comes from anything else, the
		// server's image has been set.
		waitFor("the avatar from the server", () -> shadowOf(avatar.getDrawable()).getCreatedFromResId() != R.drawable.applause_avatar);
		users.performItemClick(row, 0, 0);
		waitFor("online session", SdkLoginTest::online);
		assertEquals("tester@openroomz.localhost", app().getSharedPreferences("auth_storage", 0).getString("username", null));
	}

	@Test
	public void anonymousLoginIsNotKeptForASilentLogin() {
		startApp();
		window(PasswordLoginDialog.class).findViewById(R.id.applause_login_btn_anon_login).performClick();
		waitFor("online session", SdkLoginTest::online);
		// The empty default makes an absent username and an empty one read the same.
		assertEquals("", app().getSharedPreferences("auth_storage", 0).getString("username", ""));
	}

	@Test
	public void permissionNoneAtIdentifyShowsTheDisabledBuildDialog() {
		serverData("bootstrap={\"permissions\":\"NONE\"}");
		startApp();
		DisableAppDialog dialog = window(DisableAppDialog.class);
		assertNotNull(dialog);
		// The disabled-build dialog shows in place of the login dialog.
		assertEquals(null, find(PasswordLoginDialog.class));
	}
}
