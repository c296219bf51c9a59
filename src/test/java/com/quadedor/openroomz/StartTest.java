/*
 * Checks where a SplashScreen launch leads. A plain launch first gets an anonymous Parse user and
 * a saved installation and starts nothing until two seconds of main-looper time pass. It then
 * opens WelcomeActivity and finishes, and once WelcomeActivity has been set up, a later launch
 * opens MainActivity. A launch flagged with ARG_IS_MESSAGE starts MainActivity with the messages
 * page over it.
 */
package com.quadedor.openroomz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.NavUtils;

import com.parse.ParseAnonymousUtils;
import com.parse.ParseInstallation;
import com.parse.ParseUser;
import com.quadedor.openroomz.navigation.DrawerPageType;
import com.quadedor.openroomz.webview.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

public class StartTest extends AppTestCase {

	@Test
	public void launcherSavesInstallationLogsInAnonymouslyAndOpensWelcomeAfterTwoSeconds() {
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		// All three must hold: a user exists, it is anonymous, and it has an object id, which
		// Parse assigns once the user is saved on the server.
		waitFor("anonymous user on the server", () -> ParseUser.getCurrentUser() != null
				&& ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser())
				&& ParseUser.getCurrentUser().getObjectId() != null);
		waitFor("installation saved", () -> ParseInstallation.getCurrentInstallation().getObjectId() != null);
		// The login and the installation save finish before the delay runs out, so no screen may
		// be started yet.
		assertNull(nextStarted());

		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertEquals(WelcomeActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertTrue(splash.isFinishing());

		// Once the walkthrough has been seen, a launch opens the main screen.
		Robolectric.buildActivity(WelcomeActivity.class).setup();
		Robolectric.buildActivity(SplashScreen.class).setup();
		// The second launch waits out the same delay before choosing its screen.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void pushLaunchOpensMessagesAndBackLeadsToMain() {
		Intent push = new Intent(app(), SplashScreen.class).putExtra(SplashScreen.ARG_IS_MESSAGE, true);
		Robolectric.buildActivity(SplashScreen.class, push).setup();
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);

		// Started intents come back newest first: the messages page, then the main screen under it.
		Intent messages = nextStarted();
		assertEquals(CustomActivity.class.getName(), messages.getComponent().getClassName());
		assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
		// The -1 default makes a missing type extra fail rather than match.
		assertEquals(DrawerPageType.MESSAGES.getValue(), messages.getIntExtra(CustomActivity.ARG_TYPE, -1));
		assertEquals(app().getString(R.string.messages), messages.getStringExtra(CustomActivity.ARG_TITLE));

		CustomActivity page = Robolectric.buildActivity(CustomActivity.class, messages).setup().get();
		// Back navigates up to the parent that the manifest names, then closes the page.
		assertEquals(MainActivity.class.getName(), NavUtils.getParentActivityName(page));
		page.onBackPressed();
		assertTrue(page.isFinishing());
	}
}
