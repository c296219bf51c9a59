/*
 * Starts the app-wide services once, when the process is created. It starts crash reporting,
 * registers the Parse model subclasses and connects Parse to its server with the local datastore.
 * It then sets up Facebook and Twitter login, saves this device's installation, signs in an
 * anonymous user and opens a feedback session. The steps that depend on Parse come after
 * Parse.initialize.
 */
package com.quadedor.openroomz.utils;

import android.app.Application;

import com.quadedor.openroomz.R;
import com.quadedor.openroomz.model.Hotel;
import com.quadedor.openroomz.model.NewsItem;
import com.quadedor.openroomz.model.PlaceHistory;
import com.quadedor.openroomz.model.PushMessage;
import com.crashlytics.android.Crashlytics;
import com.norvavo.android.Applause;
import com.norvavo.android.config.Configuration;
import com.parse.Parse;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseFacebookUtils;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseTwitterUtils;

import io.fabric.sdk.android.Fabric;

public class ORDelegate extends Application {

	public static final String HOTEL_GROUP = "hotelGroup";
	public static final String PLACE_HISTORY_GROUP = "placeHistoryGroup";
	public static final String PUSH_MESSAGE_GROUP = "pushMessageGroup";
	

	@Override
	public void onCreate() {
		super.onCreate();
		// Started first so that failures in the setup below are reported.
		Fabric.with(this, new Crashlytics());
		
		// Subclasses are registered before initialize so that objects Parse returns are created as
		// these model classes.
		ParseObject.registerSubclass(Hotel.class);
		ParseObject.registerSubclass(PlaceHistory.class);
		ParseObject.registerSubclass(PushMessage.class);
		ParseObject.registerSubclass(NewsItem.class);
		
		// Enabled before initialize, which is where Parse expects the local datastore to be turned
		// on.
		Parse.enableLocalDatastore(getApplicationContext());
		// Parse 1.13.1 reads no server URL from the manifest, so the builder points it at the server
		// and carries the local datastore flag, which initialize(Configuration) takes from it.
		Parse.initialize(new Parse.Configuration.Builder(this)
				.applicationId(getResources().getString(R.string.parse_key))
				.clientKey(getResources().getString(R.string.parse_secret))
				.server(getResources().getString(R.string.parse_server_url))
				.enableLocalDataStore()
				.build());
		
		// These calls rely on Parse already being initialized above.
		ParseFacebookUtils.initialize(this);
		ParseTwitterUtils.initialize(getResources().getString(R.string.twitter_key), getResources().getString(R.string.twitter_secret));
		
		// Saves this device's installation record in the background, so the device can be targeted
		// for pushes.
		ParseInstallation.getCurrentInstallation().saveInBackground();
		// Gives the app a current user without any sign-in. The call is not awaited, so code that
		// runs early may still see no user.
		ParseAnonymousUtils.logInInBackground();

		// The QA and feedback SDK runs inside the app, against its own server.
		Applause.startNewSession(this, new Configuration.Builder(this)
				.withAPIKey(R.string.sdk_api_key)
				.withServerURL(getResources().getString(R.string.sdk_server_url))
				.build());
	}
}
