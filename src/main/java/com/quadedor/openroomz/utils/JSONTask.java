package com.quadedor.openroomz.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.quadedor.openroomz.R;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Async task for receiving JSON in the background
 * Used to get short Url via Bitly
 */
public class JSONTask extends AsyncTask<Void, Void, String> {

	/**
	 * Listener for async task
	 */
	BitlyListener mListener;

	/**
	 * Context for getting resources
	 */
	Context mContext;

	/**
	 * Url for making a request
	 */
	String mUrl = "";
	
	/**
	 * Constructor for async task
	 * 
	 * @param ctx Context for getting resources
	 * @param url Original url for getting short version 
	 * @param listener Listener for async task
	 */
	public JSONTask(Context ctx, String url, BitlyListener listener) {
		mContext = ctx;
		
		// Swaps the "app." host for "hotels." so the link that gets shortened is the public hotels
		// address rather than the app one.
		String tmp = url.replace("app.", "hotels.");
		tmp += "&Mobile=0";
		// Escapes '&' and '=' so the whole link travels as a single query value; any other
		// reserved characters in the link stay unescaped.
		tmp = tmp.replace("&", "%26").replace("=", "%3D");
		Log.d("URL task", tmp);
		
		// The request URL is the two string resources joined in order with the escaped link
		// appended last, so the extender resource must end where the link value begins.
		mUrl = mContext.getString(R.string.bitly_url) + mContext.getString(R.string.bitly_url_extender) + tmp;
		
		mListener = listener;
	}

	@Override
	protected String doInBackground(Void... arg) {
		String returnString = "";

		OkHttpClient client = new OkHttpClient();

		Request request = new Request.Builder().url(mUrl).build();

		try {
			// Any failure, including a non-200 code, leaves the result empty, and onPostExecute
			// then reports null to the listener.
			Response response = client.newCall(request).execute();

			if (response != null) {
				if (response.code() == 200) {
					BufferedReader rd = new BufferedReader(new InputStreamReader(response.body().byteStream()));

					String line = "";
					// Lines are joined without their line breaks, which is harmless for a JSON
					// body.
					while ((line = rd.readLine()) != null) {
						returnString += line;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return returnString;
	}

	@Override
	protected void onPostExecute(String result) {
		
		String resultingUrl = null;
		
		try {
			// An empty result throws JSONException here, so resultingUrl stays null.
			JSONObject json = new JSONObject(result);
			
			if (json != null) {
				if (json.has("status_code")) {
					int status_code = json.optInt("status_code");
					// Only a status_code of 200 inside the body counts as success, whatever the
					// HTTP code was.
					if (status_code == 200) {
						if (json.has("data")) {
							JSONObject data = json.optJSONObject("data");
							if (data != null) {
								if (data.has("url")) {
									resultingUrl = data.optString("url");
								}
							}
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// The listener is always called, with null whenever no url was found.
		if (mListener != null) mListener.onBitlyResponse(resultingUrl);
	}
	
	/**
	 * Listener for getting short Url
	 */
	public interface BitlyListener {

		/**
		 * Callback for short url
		 * 
		 * @param shortUrl Shortened url or null in case of error
		 */
		void onBitlyResponse(String shortUrl);
	}
}
