/*
 * Represents a version as a number plus a name. It is built directly, injected from SdkProperties,
 * or parsed from JSON. toTree and toJson expose the same "number" and "name" pair. getDefault and
 * fromJSONObject(null) both yield 0 with an empty name.
 */
package com.norvavo.android.protocol.model;

import com.norvavo.android.common.SdkProperties;
import com.norvavo.android.common.Tree;

import com.google.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

public class Version {
	int number;
	String name;

	public Version(int number, String name) {
		this.number = number;
		this.name = name;
	}

	/**
	 * Used by the injector to describe the SDK itself, taking both values from SdkProperties.
	 */
	@Inject
	public Version(SdkProperties sdkProperties) {
		number = sdkProperties.getVersionNumber();
		name = sdkProperties.getVersionName();
	}

	public int getNumber() {
		return number;
	}
	
	public String getName() {
		return name;
	}

	public Tree toTree() {
		Tree tree = new Tree();
		tree.setValue("number", number);
		tree.setValue("name", name);
		return tree;
	}

	public JSONObject toJson() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("number", number);
			jsonObject.put("name", name);
		} catch (JSONException e) {
		}
		return jsonObject;
	}

	public static Version fromJSONObject(JSONObject json) {
		if (json == null) return new Version(0, "");
		// Missing keys fall back to 0 and "".
		int number = json.optInt("number");
		String name = json.optString("name");
		return new Version(number, name);
	}

	public static Version getDefault() {
		return new Version(0, "");
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof Version)) return false;

		Version version = (Version) o;

		if (number != version.number) return false;
		if (name != null ? !name.equals(version.name) : version.name != null) return false;

		return true;
	}

	@Override
	public int hashCode() {
		int result = number;
		result = 31 * result + (name != null ? name.hashCode() : 0);
		return result;
	}

	@Override
	public String toString() {
		// Renders the name, then the number in parentheses; name "2.1" with number 21 gives "2.1
		// (21)".
		return String.format("%s (%d)", name, number);
	}
}
