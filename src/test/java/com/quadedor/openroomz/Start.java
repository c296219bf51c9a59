/*
 * Walks the first-run path as a launcher starts it, from splash to welcome to the main screen to
 * the terms page, and saves a picture of each. show sets up an activity, draws its window's decor
 * view into a bitmap and writes it as a numbered PNG. Each later screen is built from the intent
 * that the screen before it started, so the steps only work in this order.
 */
package com.quadedor.openroomz;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.quadedor.openroomz.webview.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * The start command (README): the app started as Android starts it, walked from the launcher
 * through the screens it reaches; each screen's name is printed and its picture written under
 * target/screens.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTestCase {

	/**
	 * Prefix of each picture's name, so the files sort in visiting order: the second screen is
	 * saved as 02-WelcomeActivity.png.
	 */
	private int screens;

	private <T extends Activity> T show(Class<T> type, Intent intent) throws IOException {
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		waitFor(type.getSimpleName(), () -> true);
		View root = activity.getWindow().getDecorView();
		// The pixels are real only because the class runs in Robolectric's native graphics mode.
		Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(picture));
		File file = new File("target/screens", String.format("%02d-%s.png", ++screens, type.getSimpleName()));
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen: " + type.getSimpleName() + " -> " + file);
		return activity;
	}

	@Test
	public void start() throws IOException {
		SplashScreen splash = show(SplashScreen.class, new Intent(app(), SplashScreen.class)
				.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
		awaitAnonymousLogin();
		// The splash starts its next screen only after two seconds of main-looper time.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);

		WelcomeActivity welcome = show(WelcomeActivity.class, nextStarted());
		((android.widget.LinearLayout) welcome.findViewById(R.id.walkthrough_buttons)).getChildAt(1).performClick();

		MainActivity main = show(MainActivity.class, nextStarted());
		main.findViewById(R.id.location_search_btn).performClick();
		main.findViewById(R.id.privacy_btn).performClick();
		show(TermsActivity.class, nextStarted());
	}
}
