package com.norvavo.android.protocol.model;

/**
 * What the server lets this build do: everything, run without logging, or nothing.
 */
public enum Permission {

    FULL("FULL"),
    DONT_LOG("DONT_LOG"),
    NONE("NONE");

    /**
     * The value used on the wire.
     */
    private final String value;

    Permission(String value) {
        this.value = value;
    }

    /**
     * Never returns null: a missing or unknown value means FULL, the bootstrap default.
     */
    public static Permission fromString(String value) {
        for (Permission permission : values()) {
            if (permission.value.equals(value)) {
                return permission;
            }
        }
        return FULL;
    }

    @Override
    public String toString() {
        return value;
    }
}
