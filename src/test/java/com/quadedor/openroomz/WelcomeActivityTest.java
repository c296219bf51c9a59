/*
 * Drives WelcomeActivity through its walkthrough, its sign-up form, its sign-in dialog and the
 * Facebook and Twitter buttons, and checks the resulting toasts, dialogs, started activities and
 * Parse user. welcome builds the activity in full or sign-up-only mode. The static helpers find
 * the menu buttons by position, fill the form and gather a dialog's text boxes. Tests that reach
 * the server wait for the anonymous login first and register a fresh email. Because sign-up and
 * sign-in finish asynchronously, these tests wait for a started activity or a toast before
 * asserting.
 */
package com.quadedor.openroomz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseReset;
import com.parse.ParseTwitterUtils;
import com.parse.ParseUser;
import com.quadedor.openroomz.webview.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class WelcomeActivityTest extends AppTestCase {

	private WelcomeActivity welcome(boolean onlySignUp) {
		Intent intent = new Intent(app(), WelcomeActivity.class).putExtra(WelcomeActivity.ONLY_SIGN_UP_ARG, onlySignUp);
		return Robolectric.buildActivity(WelcomeActivity.class, intent).setup().get();
	}

	/**
	 * Buttons are found by position in walkthrough_buttons. Index 0 reads Sign up or Sign in
	 * depending on the slide and mode, and index 1 opens MainActivity, as the skip test shows.
	 */
	private static Button button(WelcomeActivity activity, int index) {
		return (Button) ((LinearLayout) activity.findViewById(R.id.walkthrough_buttons)).getChildAt(index);
	}

	private static void type(WelcomeActivity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private static String text(WelcomeActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * The names are fixed, so only the email and the two password boxes vary between calls, and
	 * every field is rewritten on each call.
	 */
	private static void fillSignUp(WelcomeActivity activity, String email, String password, String verify) {
		type(activity, R.id.email, email);
		type(activity, R.id.first_name, "Ada");
		type(activity, R.id.last_name, "Lovelace");
		type(activity, R.id.password, password);
		type(activity, R.id.ver_password, verify);
	}

	private static String newEmail() {
		// nanoTime makes each address distinct, so a sign-up is unlikely to hit an account left by
		// an earlier test or run on the same server.
		return "guest" + System.nanoTime() + "@openroomz.localhost";
	}

	/**
	 * Collects EditTexts depth-first in child order into found and returns that same list. In the
	 * sign-in dialog this puts the email box at index 0 and the password box at index 1.
	 */
	private static List<EditText> editTexts(View view, List<EditText> found) {
		if (view instanceof EditText) {
			found.add((EditText) view);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				editTexts(((ViewGroup) view).getChildAt(i), found);
			}
		}
		return found;
	}

	@Test
	public void walkthroughShowsSevenSlidesAndTheLastOneShowsTheMenu() {
		WelcomeActivity activity = welcome(false);
		ViewPager pager = (ViewPager) activity.findViewById(R.id.walkthrough_view_pager);
		assertEquals(7, pager.getAdapter().getCount());
		assertEquals("Where will you go next?", text(activity, R.id.walktthrough_text));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.walkthrough_dots).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.walkthrough_menu).getVisibility());

		pager.setCurrentItem(2);
		assertEquals("Hotels in over 120,000 cities, with\nover 5,000,000 deals.", text(activity, R.id.walktthrough_text));
		assertEquals("Sign up", button(activity, 0).getText().toString());

		pager.setCurrentItem(6);
		// On the last of the seven slides (index 6), the dots turn INVISIBLE and keep their space,
		// the menu appears, and button 0 switches to Sign in, which opens a dialog.
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.walkthrough_dots).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.walkthrough_menu).getVisibility());
		assertEquals("Sign in", button(activity, 0).getText().toString());
		button(activity, 0).performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void signUpOnlyModeShowsOneSlideWithTheMenu() {
		WelcomeActivity activity = welcome(true);
		assertEquals(1, ((ViewPager) activity.findViewById(R.id.walkthrough_view_pager)).getAdapter().getCount());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.walkthrough_menu).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.walkthrough_dots).getVisibility());
		assertEquals("Sign in", button(activity, 0).getText().toString());
	}

	@Test
	public void skipOpensMain() {
		WelcomeActivity activity = welcome(false);
		button(activity, 1).performClick();
		assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void signUpRefusesEmptyFieldsAndMismatchedPasswords() {
		WelcomeActivity activity = welcome(true);
		fillSignUp(activity, "", "secret1", "secret1");
		activity.findViewById(R.id.sign_up).performClick();
		assertEquals("Fill in all fields, cannot proceed.", ShadowToast.getTextOfLatestToast());

		// A malformed email gets the same message as an empty field.
		fillSignUp(activity, "not-an-email", "secret1", "secret1");
		activity.findViewById(R.id.sign_up).performClick();
		assertEquals("Fill in all fields, cannot proceed.", ShadowToast.getTextOfLatestToast());

		fillSignUp(activity, newEmail(), "secret1", "secret2");
		activity.findViewById(R.id.sign_up).performClick();
		assertEquals("Password mismatch", ShadowToast.getTextOfLatestToast());
		// A mismatch clears both password boxes but keeps the other fields and starts nothing.
		assertEquals("", text(activity, R.id.password));
		assertEquals("", text(activity, R.id.ver_password));
		assertEquals("Ada", text(activity, R.id.first_name));
		assertEquals(null, nextStarted());
	}

	@Test
	public void signUpCreatesTheUserOnTheServerAndATakenEmailOffersSignIn() throws ParseException {
		awaitAnonymousLogin();
		String email = newEmail();
		WelcomeActivity activity = welcome(true);
		fillSignUp(activity, email, "secret1", "secret1");
		activity.findViewById(R.id.sign_up).performClick();
		waitFor("MainActivity after sign-up", () -> shadowOf(app()).peekNextStartedActivity() != null);
		assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());

		// Reads the account back from the server by username, which is the email, to prove the
		// names were saved with it.
		ParseUser stored = ParseUser.getQuery().whereEqualTo("username", email).getFirst();
		assertEquals("Ada", stored.getString("firstName"));
		assertEquals("Lovelace", stored.getString("lastName"));
		assertEquals(email, ParseUser.getCurrentUser().getUsername());

		// A second sign-up with the same email does not create an account. Instead it opens the
		// sign-in dialog with the email already filled in.
		WelcomeActivity again = welcome(true);
		fillSignUp(again, email, "secret1", "secret1");
		again.findViewById(R.id.sign_up).performClick();
		// The wait checks the dialog's type, not only that some dialog exists.
		waitFor("the sign-in dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(email, editTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), new ArrayList<>()).get(0).getText().toString());
	}

	@Test
	public void aSignUpThatFailsShowsTheErrorAndStaysOnTheForm() throws Exception {
		awaitAnonymousLogin();
		WelcomeActivity activity = welcome(true);
		fillSignUp(activity, newEmail(), "secret1", "secret1");
		ParseReset.serverDown();
		activity.findViewById(R.id.sign_up).performClick();
		// Either outcome ends the wait, so a wrongly started activity fails the assertion below
		// instead of timing out.
		waitFor("the sign-up's end", () -> ShadowToast.showedToast("i/o failure") || shadowOf(app()).peekNextStartedActivity() != null);
		assertNull(nextStarted());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void signInDialogLogsInWithTheRightPasswordOnly() {
		awaitAnonymousLogin();
		String email = newEmail();
		WelcomeActivity signUp = welcome(true);
		fillSignUp(signUp, email, "secret1", "secret1");
		signUp.findViewById(R.id.sign_up).performClick();
		waitFor("sign-up", () -> shadowOf(app()).peekNextStartedActivity() != null);
		// Consumes the sign-up's MainActivity intent and logs out, so the checks below see only
		// what sign-in starts.
		nextStarted();
		ParseUser.logOut();

		WelcomeActivity activity = welcome(true);
		button(activity, 0).performClick();
		// In sign-up-only mode, button 0 is Sign in and opens this AlertDialog.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		List<EditText> boxes = editTexts(dialog.getWindow().getDecorView(), new ArrayList<>());
		boxes.get(0).setText(email);
		boxes.get(1).setText("wrong");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the refusal toast", () -> "Wrong email or password".equals(ShadowToast.getTextOfLatestToast()));
		// The dialog stays open after a refusal, and the same boxes are reused for the second try.
		assertTrue(dialog.isShowing());
		assertEquals(null, nextStarted());

		boxes.get(1).setText("secret1");
		// The right password starts MainActivity, dismisses the dialog, and leaves the signed-up
		// user current with a session token.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("MainActivity after sign-in", () -> shadowOf(app()).peekNextStartedActivity() != null);
		assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertFalse(dialog.isShowing());
		assertEquals(email, ParseUser.getCurrentUser().getUsername());
		assertNotNull(ParseUser.getCurrentUser().getSessionToken());
	}

	@Test
	public void facebookAndTwitterFromTheMenuLinkTheUserAndOpenMain() {
		awaitAnonymousLogin();
		WelcomeActivity activity = welcome(true);
		activity.findViewById(R.id.facebook).performClick();
		waitFor("MainActivity after Facebook", () -> shadowOf(app()).peekNextStartedActivity() != null);
		assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
		// Each button links the current user to its network and records a shared flag under its
		// own key.
		assertTrue(ParseFacebookUtils.isLinked(ParseUser.getCurrentUser()));
		assertTrue(Utils.getSharedBoolean(activity, "state_facebook_login", false));

		WelcomeActivity second = welcome(true);
		second.findViewById(R.id.twitter).performClick();
		waitFor("MainActivity after Twitter", () -> shadowOf(app()).peekNextStartedActivity() != null);
		assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertTrue(ParseTwitterUtils.isLinked(ParseUser.getCurrentUser()));
		assertTrue(Utils.getSharedBoolean(second, "state_twitter_login", false));
	}
}
