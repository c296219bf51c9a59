/*
 * Carries a splash message text and its hash, read from and written to the "content" and "hash"
 * keys. Both fields start as "", so a null object or missing keys leave empty strings.
 */
package com.norvavo.android.protocol.model;

import com.norvavo.android.protocol.JsonUtils;

import org.json.JSONObject;

public class SplashMessage {
	public String message = "", hash = "";

	public static SplashMessage fromJson(JSONObject jsonObject) {
		SplashMessage splashMessage = new SplashMessage();
		if (jsonObject != null) {
			splashMessage.message =  jsonObject.optString("content", "");
			splashMessage.hash = jsonObject.optString("hash", "");
		}
		return splashMessage;
	}

	public JSONObject toJson() {
		JSONObject jsonObject = new JSONObject();
		JsonUtils.safePut(jsonObject, "content", message);
		JsonUtils.safePut(jsonObject, "hash", hash);
		return jsonObject;
	}
}
