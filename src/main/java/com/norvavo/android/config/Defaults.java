/*
 * Pairs each built-in flag with a text key and a Boolean default; for all four constants the key
 * equals the constant's own name.
 */
package com.norvavo.android.config;

public enum Defaults {
    CLIENT_LOGGING("CLIENT_LOGGING", true),
    CHECK_EMULATOR("CHECK_EMULATOR", true),
    ANONYMOUS_MODE("ANONYMOUS_MODE", false),
    WITH_UTEST("WITH_UTEST", false);

    private final String name;
    private final Boolean value;

    Defaults(String name, Boolean value) {
        this.name = name;
        this.value = value;
    }

    public Boolean getValue() {
        return value;
    }

    public String getName() {
        return name;
    }
}
