/*
 * Models the startup configuration: a permission, a ConditionFilters and an Update. fromJSONObject
 * reads the "permissions", "configuration" and "update" keys and passes each sub-object to its own
 * parser, which supplies defaults for missing parts. toJson writes the same three keys back.
 * equals and hashCode combine all three parts.
 */
package com.norvavo.android.protocol.model;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Bootstrap {

	

	private ConditionFilters configuration;
	private final Update update;
	public Permission permission;

	/**
	 * Returns true only when the update link is non-empty, so the default Update with its "" link
	 * reports no update.
	 */
	public boolean hasUpdate() {
		return !TextUtils.isEmpty(update.link);
	}
	
	public Version getCurrentVersion() {
		return update.version;
	}

	public Update getUpdate() {
		return update;
	}

	public static Bootstrap fromJSONObject(JSONObject jsonBootstrap) {
		// A null object yields the default bootstrap: FULL permission, default filters and an
		// empty update.
		if (jsonBootstrap == null) return getDefault();
		Permission perm = Permission.fromString(jsonBootstrap.optString("permissions"));
		ConditionFilters configuration = ConditionFilters.fromJSONObject(jsonBootstrap.optJSONObject("configuration"));
		Update update = Update.fromJson(jsonBootstrap.optJSONObject("update"));
		return new Bootstrap(perm, configuration, update);
	}

	public JSONObject toJson() {
		JSONObject jsonObject = new JSONObject();
		// A JSONException here is swallowed, so the returned object holds only the keys put before
		// the failure.
		try {
			jsonObject.put("permissions", permission.toString());
			jsonObject.put("configuration", configuration.toJson());
			jsonObject.put("update", update.toJson());
		} catch (JSONException e) {
		}
		return jsonObject;
	}

	public Bootstrap(Permission perm, ConditionFilters conf, Update update) {
		this.permission = perm;
		this.configuration = conf;
		this.update = update;
	}

	public ConditionFilters getConfiguration() {
		return configuration;
	}

	public static Bootstrap getDefault() {
		return new Bootstrap(Permission.FULL, ConditionFilters.getDefault(), Update.getDefault());
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof Bootstrap)) return false;

		Bootstrap bootstrap = (Bootstrap) o;

		if (!configuration.equals(bootstrap.configuration)) return false;
		if (permission != bootstrap.permission) return false;
		if (!update.equals(bootstrap.update)) return false;

		return true;
	}

	@Override
	public int hashCode() {
		// Combines the three parts with the usual 31 multiplier, matching the fields compared in
		// equals.
		int result = update.hashCode();
		result = 31 * result + permission.hashCode();
		result = 31 * result + configuration.hashCode();
		return result;
	}
}
