package com.quadedor.openroomz;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.norvavo.android.SdkReset;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseReset;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * A test of the app started as Android starts it: the manifest's Application, then activities,
 * against the servers that stubs/servers.sh starts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	@After
	public void resetStaticState() {
		SdkReset.reset();
		ParseReset.reset();
	}

	/** Runs the main looper until the condition holds; Parse answers from its own threads. */
	protected static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	protected static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Runs a Parse query in the background, as the app does, and waits for its rows. */
	protected static <T extends ParseObject> List<T> find(ParseQuery<T> query) {
		AtomicReference<List<T>> rows = new AtomicReference<>();
		query.findInBackground((found, e) -> rows.set(e == null ? found : new ArrayList<T>()));
		waitFor("query rows", () -> rows.get() != null);
		return rows.get();
	}

	/** Writes or deletes rows on the Parse server with its master key, through its start script. */
	protected static void parseServer(String... args) {
		List<String> command = new ArrayList<>(Arrays.asList("bash", "stubs/parse-server/run.sh"));
		command.addAll(Arrays.asList(args));
		try {
			Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
			String output = new String(process.getInputStream().readAllBytes());
			if (process.waitFor() != 0) {
				fail("run.sh " + String.join(" ", args) + ": " + output);
			}
		} catch (IOException | InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	protected static void awaitAnonymousLogin() {
		waitFor("anonymous login", () -> ParseUser.getCurrentUser() != null && ParseUser.getCurrentUser().getObjectId() != null);
	}

	/** The next activity the app started, or null. */
	protected static Intent nextStarted() {
		return shadowOf(app()).getNextStartedActivity();
	}
}
