/*
 * Fluent setters for Configuration, each returning a builder for chaining, with build() returning
 * the resulting object.
 */
package com.norvavo.android.config;

import com.norvavo.android.Applause;

public interface IBuilder {
    Configuration build();

    IBuilder withUTestEnabled(boolean enabled);

    IBuilder withAPIKey(String apiKey);

    IBuilder withAPIKey(int apiKeyResId);

    IBuilder withMode(Applause.Mode mode);

    IBuilder withReportOnShakeEnabled(boolean enabled);

    IBuilder withDefaultUser(String username);

    IBuilder withServerURL(String serverURL);
}
