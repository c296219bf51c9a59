/*
 * Immutable holder for an application's name, Version and API key, all set in the constructor with
 * no setters. getFullName joins the name with the version's display name, adding it after a space
 * only when that name is non-empty.
 */
package com.norvavo.android.common;

import com.norvavo.android.protocol.model.Version;

/**
 * Information describing an application.
 */
public class AppInfo {

    // Fields.
    //----------------------------------------------------------------------------------------------

    private String name;
    private Version version;
    private String apiKey;

    // Getters.
    //----------------------------------------------------------------------------------------------

    public String getName() { return name; }
    public Version getVersion() { return version; }
    public String getApiKey() { return apiKey; }

    // Construction.
    //----------------------------------------------------------------------------------------------

    public AppInfo(String name, Version version, String apiKey) {
        this.name = name;
        this.version = version;
        this.apiKey = apiKey;
    }

    // Helpers.
    //----------------------------------------------------------------------------------------------

    /**
     * Return full application name (name + version name).
     *
     * @return full application name
     */
    public String getFullName() {
        String res = name;
        // Requires a non-null version whose name is non-null; e.g. name "App" with version name
        // "1.2" gives "App 1.2", while an empty version name gives just "App".
        if (version.getName().length() > 0) {
            res += " " + version.getName();
        }
        return res;
    }

}
