/*
 * Receives Parse push broadcasts, saves each push's alert text as a PushMessage, then hands the
 * broadcast to the base receiver. The base receiver's onReceive dispatches to onPushReceive,
 * onPushOpen or onPushDismiss, which log the push data and defer to the base class. Opening a
 * notification launches the splash screen flagged as a message.
 */
package com.quadedor.openroomz.utils;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.quadedor.openroomz.SplashScreen;
import com.quadedor.openroomz.model.PushMessage;
import com.parse.ParseAnalytics;
import com.parse.ParsePushBroadcastReceiver;

import org.json.JSONObject;

public class MyParsePushBroadcastReceiver extends ParsePushBroadcastReceiver {
	@Override
	protected void onPushOpen(Context context, Intent intent) {
		Log.d("MyParsePushBroadcastReceiver", "onPushOpen with push data: " + intent.getStringExtra(KEY_PUSH_DATA));
		// Records this app open as coming from the push, using the intent's push data.
		ParseAnalytics.trackAppOpenedInBackground(intent);
		
		Intent mainIntent = new Intent(context, SplashScreen.class);
		mainIntent.putExtra(SplashScreen.ARG_IS_MESSAGE, true);
		// Needed because a receiver context is not an Activity and cannot start one without a new
		// task.
		mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(mainIntent);
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String jsonData = intent.getStringExtra(KEY_PUSH_DATA);
		
		try {
			// A missing or empty payload saves nothing. A malformed payload throws into the catch,
			// so super still runs.
			if (!TextUtils.isEmpty(jsonData)) {
				JSONObject json = new JSONObject(jsonData);
				
				Log.d("MyParsePushBroadcastReceiver", "onReceive with push data: " + jsonData);
				
				// optString gives an empty string when "alert" is absent, so an empty text is
				// still saved.
				String text = json.optString("alert");
				
				PushMessage.saveOrUpdate(text, new SuccessListener() {
					
					@Override
					public void onFinish(boolean success) {
						if (success) {
							Log.d("MESSAGE", "SAVED");
						} else {
							Log.d("MESSAGE", "NOT SAVED!!!");
						}
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Called after the save is started, so the base class still shows the notification and
		// dispatches the other callbacks.
		super.onReceive(context, intent);
	}
	
	@Override
	protected void onPushReceive(Context context, Intent intent) {
		Log.d("MyParsePushBroadcastReceiver", "onPushReceive with push data: " + intent.getStringExtra(KEY_PUSH_DATA));
		super.onPushReceive(context, intent);
	}
	
	@Override
	protected void onPushDismiss(Context context, Intent intent) {
		Log.d("MyParsePushBroadcastReceiver", "onPushDismiss with push data: " + intent.getStringExtra(KEY_PUSH_DATA));
		super.onPushDismiss(context, intent);
	}
}
