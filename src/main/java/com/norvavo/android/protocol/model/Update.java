/*
 * Describes an available update: the current Version, a link and a changelog. fromJson reads
 * "current_version", "link" and "changelog", and a null object gives getDefault. toJson writes the
 * same keys. Bootstrap reads the link to decide whether an update exists.
 */
package com.norvavo.android.protocol.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Update {

	public Version version;
	public String link;
	public String changelog;

	/**
	 * These key names are shared by fromJson and toJson, so the two stay in step.
	 */
	public static final String LINK_KEY = "link";
	public static final String CHANGELOG_KEY = "changelog";
	public static final String VERSION_KEY = "current_version";

	public Update(Version version, String link, String changelog) {
		super();
		this.version = version;
		this.link = link;
		this.changelog = changelog;
	}

	public static Update getDefault() {
		return new Update(Version.getDefault(), "", "");
	}

	public static Update fromJson(JSONObject jsonObject) {
		// The default has version 0 with an empty name, plus an empty link and changelog.
		if (jsonObject == null) return getDefault();
		Version version = Version.fromJSONObject(jsonObject.optJSONObject(VERSION_KEY));
		// optString returns "" for a missing key, so a parsed link or changelog is never null.
		String link = jsonObject.optString(LINK_KEY);
		String changelog = jsonObject.optString(CHANGELOG_KEY);
		return new Update(version, link, changelog);
	}

	public JSONObject toJson() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put(LINK_KEY, link);
			jsonObject.put(CHANGELOG_KEY, changelog);
			// Putting a null value removes the key, so a null version leaves "current_version" out
			// of the output.
			jsonObject.put(VERSION_KEY, version != null ? version.toJson() : null);
		} catch (JSONException ignored) {
		}
		return jsonObject;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof Update)) return false;

		Update update = (Update) o;

		if (!changelog.equals(update.changelog)) return false;
		if (!link.equals(update.link)) return false;
		if (!version.equals(update.version)) return false;

		return true;
	}

	@Override
	public int hashCode() {
		int result = version.hashCode();
		result = 31 * result + link.hashCode();
		result = 31 * result + changelog.hashCode();
		return result;
	}
}
