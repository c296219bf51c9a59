package com.quadedor.openroomz;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.TaskStackBuilder;

import com.quadedor.openroomz.navigation.DrawerPageType;
import com.quadedor.openroomz.webview.MainActivity;

/**
 * Waits two seconds, then opens the messages page when launched from a push, otherwise the welcome
 * screen, or the main screen once the walkthrough has been seen.
 */
public class SplashScreen extends Activity {

	public static final String PREF_USER_WALKTHROUGH_DONE = "pref_walk_done";
	public static final String ARG_IS_MESSAGE = "isFromPush";

	boolean mIsFromPush = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash_screen);
		mIsFromPush = getIntent().getBooleanExtra(ARG_IS_MESSAGE, false);
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// Nothing opens once the user has left the splash.
				if (isFinishing()) return;
				TaskStackBuilder stackBuilder;
				// For a push launch, a back stack with the main screen under the messages page is
				// built so that back leads to the main screen rather than out of the app.
				if (mIsFromPush) {
					Intent mainIntent = new Intent(SplashScreen.this, CustomActivity.class);
					mainIntent.putExtra(CustomActivity.ARG_TITLE, getString(R.string.messages));
					mainIntent.putExtra(CustomActivity.ARG_TYPE, DrawerPageType.MESSAGES.getValue());
					// Before Jelly Bean the support builder is obtained through from(); later
					// versions use create().
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
						stackBuilder = TaskStackBuilder.from(SplashScreen.this);
					} else {
						stackBuilder = TaskStackBuilder.create(SplashScreen.this);
					}
					stackBuilder.addParentStack(CustomActivity.class);
					stackBuilder.addNextIntent(mainIntent);
					stackBuilder.startActivities();
				} else {
					// The welcome screen is shown until the walkthrough has been seen once
					boolean doneWalkThrough = Utils.getSharedBoolean(SplashScreen.this, PREF_USER_WALKTHROUGH_DONE, false);
					// Only the non-push path finishes the splash; the push path leaves it on the
					// stack.
					startActivity(new Intent(SplashScreen.this, doneWalkThrough ? MainActivity.class : WelcomeActivity.class));
					SplashScreen.this.finish();
				}
			}
		}, 2000);
	}


}
