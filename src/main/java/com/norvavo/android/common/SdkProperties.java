/*
 * Reads the SDK version and variant from string resources through an injected Context. It turns a
 * version string into an integer by dropping dots and a snapshot suffix, and builds the display
 * name by formatting a resource template with the version.
 */
package com.norvavo.android.common;

import android.content.Context;

import com.norvavo.android.R;

import com.google.inject.Inject;

public class SdkProperties {

    @Inject
    Context context;

    public int getVersionNumber() {
        return parseVersion(context.getString(R.string.applause_library_version));
    }

    public String getVersionName() {
        return getVersionName(context.getString(R.string.applause_library_version));
    }

    public String getVariant() {
        return context.getString(R.string.applause_default_variant);
    }

    int parseVersion(String version) {
        // For example, "2.10.1-SNAPSHOT" becomes 2101; any other non-digit text left over makes
        // parseInt throw NumberFormatException.
        return Integer.parseInt(version.replace(".", "").replace("-SNAPSHOT", ""));
    }

    String getVersionName(String version) {
        return context.getString(R.string.applause_library_name, version);
    }
}
