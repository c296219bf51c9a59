/*
 * Static helpers shared by the app's screens. They pull names out of URL query strings, find a
 * link in free text, turn a past date into a localized "time since" phrase, and load top-rounded
 * images with Glide. Others build a loading dialog, check for location services and prompt for
 * them, match URLs against resource string arrays, and read and write booleans in the default
 * shared preferences. getPlaceName and getHotelName both depend on getQueryParams, which groups
 * repeated keys into lists. No helper keeps state between calls.
 */
package com.quadedor.openroomz;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import jp.wasabeef.glide.transformations.RoundedCornersTransformation;

public class Utils {

	/**
	 *
	 * @param url URL that has a destination or query parameter
	 * @return String Place's name if it could be found, null otherwise
	 */
	public static String getPlaceName(String url) {
		Map<String, List<String>> params = getQueryParams(url);
		String value = null;
		// "destination" takes precedence over "query" when both are present.
		if (params.containsKey("destination")) {
			List<String> values = params.get("destination");
			if (values != null && !values.isEmpty()) {
				// For "place:Paris" the parts are ["place", "Paris"] and "Paris" is returned; a
				// value with no colon is returned whole; for "a:b:c" only "b" is kept.
				String[] parts = values.get(0).split(":");
				if (parts != null) {
					value = parts.length == 1 ? parts[0] : parts[1];
				}
			}
		} else if (params.containsKey("query")) {
			List<String> values = params.get("query");
			if (values != null && !values.isEmpty()) {
				value = values.get(0);
			}
		}
		return value;
	}


	/**
	 *
	 * @param url URL that has a fileName parameter
	 * @return String Hotel's name if it could be found, null otherwise
	 */
	public static String getHotelName(String url) {
		Map<String, List<String>> params = getQueryParams(url);
		// Starting from "" lets an absent or empty fileName turn into null below, matching
		// getPlaceName's null when nothing is found.
		String value = "";
		if (params.containsKey("fileName")) {
			List<String> values = params.get("fileName");
			if (values != null && !values.isEmpty()) {
				value = values.get(0);
			}
		}
		if (!TextUtils.isEmpty(value)) {
			// Underscores become spaces, so fileName=Grand_Hotel_Roma gives "Grand Hotel Roma".
			value = value.replace("_", " ");
		} else {
			value = null;
		}
		return value;
	}

	/**
	 * Parses the query string of a URL into a map of parameter names to their values
	 *
	 * @param url URL to parse
	 * @return The parameters, or null if they could not be decoded
	 */
	public static Map<String, List<String>> getQueryParams(String url) {
		try {
			Map<String, List<String>> params = new HashMap<String, List<String>>();
			// The '?' is escaped because split takes a regex; only urlParts[1] is used, so for
			// "a?x=1?y=2" the query is "x=1" and the rest is dropped.
			String[] urlParts = url.split("\\?");
			if (urlParts.length > 1) {
				String query = urlParts[1];
				for (String param : query.split("&")) {
					// A parameter with no '=' gets an empty value; for "k=a=b" the pair is ["k",
					// "a", "b"] and only "a" is kept.
					String[] pair = param.split("=");
					// Keys and values are URL-decoded as UTF-8, so "%20" and "+" both become
					// spaces.
					String key = URLDecoder.decode(pair[0], "UTF-8");
					String value = "";
					if (pair.length > 1) {
						value = URLDecoder.decode(pair[1], "UTF-8");
					}

					// Repeated keys accumulate in order: "?t=a&t=b" maps t to [a, b].
					List<String> values = params.get(key);
					if (values == null) {
						values = new ArrayList<String>();
						params.put(key, values);
					}
					values.add(value);
				}
			}

			return params;
		} catch (UnsupportedEncodingException ex) {
			return null;
		}
	}

	/**
	 * Extract the URL inside a text
	 *
	 * @param text Text that contains a URL
	 * @return The URL inside a text or null if it doesn't
	 */
	public static String getUrlInText(String text) {
		// https is checked after http, so when both appear the https link wins whatever its
		// position; each link runs from its scheme to the next space or to the end of the text, so
		// "go http:a b https:c d" gives "https:c".
		String url = null;
		if (text.contains("http:")) {
			url = text.substring(text.indexOf("http:"));
			if (!TextUtils.isEmpty(url) && url.contains(" ")) {
				url = url.substring(0, url.indexOf(" "));
			}
		}
		if (text.contains("https:")) {
			url = text.substring(text.indexOf("https:"));
			if (!TextUtils.isEmpty(url) && url.contains(" ")) {
				url = url.substring(0, url.indexOf(" "));
			}
		}
		return url;
	}

	public static String getFormattedTimeSince(Date date, Context con) {
		Calendar c = Calendar.getInstance();
		// Elapsed milliseconds between now and the given date.
		long timeNow = c.getTimeInMillis() - date.getTime();

		long days = TimeUnit.MILLISECONDS.toDays(timeNow);
		String timeSince = "";

		// Years and months are counted in 365-day and 30-day blocks: 400 days gives 1 year, 45
		// days gives 1 month, and exactly 365 days gives 12 months, since 365 / 30 is 12.
		if (days > 365) {
			timeSince = con.getResources().getQuantityString(R.plurals.years_count, (int) (days / 365), String.valueOf(days / 365));
		} else if (days > 30) {
			timeSince = con.getResources().getQuantityString(R.plurals.months_count, (int) (days / 30), String.valueOf(days / 30));
		} else {
			long hours = TimeUnit.MILLISECONDS.toHours(timeNow);
			long minutes = TimeUnit.MILLISECONDS.toMinutes(timeNow);
			// Under 31 days the largest nonzero unit is used: 90 minutes gives days 0 and hours 1,
			// so the hours plural is chosen; under one minute gives just_now.
			if (days != 0) {
				timeSince = con.getResources().getQuantityString(R.plurals.days_count, (int) days, String.valueOf(days));
			} else {
				if (hours != 0) {
					timeSince = con.getResources().getQuantityString(R.plurals.hours_count, (int) hours, String.valueOf(hours));
				} else {
					if (minutes != 0) {
						timeSince = con.getResources().getQuantityString(R.plurals.minutes_count, (int) minutes, String.valueOf(minutes));
					} else {
						timeSince = con.getResources().getString(R.string.just_now);
					}
				}
			}
		}

		return timeSince;
	}

	/**
	 * Loads an image inside an image view from an URL
	 *
	 * @param url  The image's URL
	 * @param image The {@link ImageView} that will contain the image
	 * @param context Context used to load the image
	 */
	public static void loadImageFromUrl(String url, ImageView image, Context context) {
		// Both the placeholder and the error image are the same vertical gradient from black to
		// primary_dark.
		GradientDrawable gdDefault = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
				new int[]{Color.parseColor("#000000"), context.getResources().getColor(R.color.primary_dark)});

		try {
			// The image is center-cropped and then gets its top corners rounded with radius 20 and
			// margin 0; an IllegalArgumentException while setting up the load is swallowed,
			// leaving the view unchanged.
			Glide.with(context)
					.load(url)
					.placeholder(gdDefault)
					.error(gdDefault)
					.bitmapTransform(new CenterCrop(context), new RoundedCornersTransformation(context, 20,
							0, RoundedCornersTransformation.CornerType.TOP))
					.into(image);
		} catch (IllegalArgumentException e) {

		}
	}

	public static ProgressDialog getProgressDialog(Context ctx){
		// The dialog is returned unshown, so the caller must show and dismiss it; its message is
		// fixed English text, not a string resource.
		ProgressDialog mLoading = new ProgressDialog(ctx, R.style.LoadingPopUp);
		Drawable d = ctx.getResources().getDrawable(R.drawable.indeterminate_progress);
		mLoading.setIndeterminateDrawable(d);
		mLoading.setMessage("Loading...");
		mLoading.setIndeterminate(true);
		return mLoading;
	}

	public static boolean isAnyLocationEnabled(Context context) {
		// Each provider is queried in its own try, so a failure on one leaves that flag false
		// without hiding the other; the result is true if either one is enabled.
		boolean gps_enabled = false;
		boolean network_enabled = false;
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		try {
			gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (Exception ex) {
		}
		try {
			network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		} catch (Exception ex) {
		}

		return gps_enabled || network_enabled;
	}

	public static void enableLocation(final Context context) {

		// The positive button opens the system location settings; Cancel only dismisses the
		// dialog, and the context must be one that can show a dialog.
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setMessage(context.getResources().getString(R.string.gps_network_not_enabled));
		dialog.setPositiveButton(context.getResources().getString(R.string.open_location_settings), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				context.startActivity(myIntent);
			}
		});
		dialog.setNegativeButton(context.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {

			}
		});
		dialog.show();
	}

	public static boolean isMyAppUrl(String url, Context ctx) {
		boolean ret = false;

		// Case-insensitive substring match against url_parts, while isToSwapUrl below needs the
		// whole URL to equal an entry; both return false when the array is empty.
		String[] myMainUrlParts = ctx.getResources().getStringArray(R.array.url_parts);

		for (String part : myMainUrlParts) {
			if (url.toLowerCase().contains(part.toLowerCase())) {
				ret = true;
				break;
			}
		}
		return ret;
	}

	public static boolean isToSwapUrl(String url, Context ctx) {
		boolean ret = false;

		String[] myMainUrlParts = ctx.getResources().getStringArray(R.array.urls_to_swap);

		for (String part : myMainUrlParts) {
			if (url.toLowerCase().equals(part.toLowerCase())) {
				ret = true;
				break;
			}
		}
		return ret;
	}

	public static boolean getSharedBoolean(Activity a, String key, boolean defValue) {
		// Both preference helpers use the app's default shared preferences, so the walkthrough
		// flag read by the splash screen lives there.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(a);
		return sp.getBoolean(key, defValue);
	}

	public static void setSharedBoolean(Activity a, String key, Boolean value) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(a);
		// apply updates the in-memory preferences at once and writes to disk in the background, so
		// later reads in this process see the new value immediately.
		sp.edit().putBoolean(key, value).apply();
	}
}
