package com.norvavo.android.protocol.model;

/**
 * What the server lets this build do: everything, run without logging, or nothing. The constant's
 * name is the value used on the wire.
 */
public enum Permission {

	FULL,
	DONT_LOG,
	NONE;

	/**
	 * Never returns null: a missing or unknown value means FULL, the bootstrap default.
	 */
	public static Permission fromString(String value) {
		for (Permission permission : values()) {
			if (permission.name().equals(value)) {
				return permission;
			}
		}
		return FULL;
	}
}
