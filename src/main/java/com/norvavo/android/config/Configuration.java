/*
 * Holds the SDK settings as public mutable fields with defaults, and offers an inner builder that
 * fills one instance step by step. The builder creates its Configuration up front and each with*
 * call writes straight into it, so build() hands back that same object: calling build() twice
 * yields one shared instance, and later with* calls still change it. The builder uses its Context
 * only to resolve an API key from a string resource.
 */
package com.norvavo.android.config;

import android.content.Context;
import android.text.TextUtils;

import com.norvavo.android.Applause;

public class Configuration {

    public boolean withUTest = true;
    public String apiKey = "BAD_API_KEY";
    public Applause.Mode mode = Applause.Mode.QA;
    public boolean reportOnShakeEnabled = true;
    public String defaultUser = null;
    public String serverURL = "https://sdk.feedback-sdk.example"; //default serverURL

    public Configuration() {}

    /**
     * An empty or null key leaves the field at its default, so new Configuration("") keeps the
     * initial apiKey.
     */
    public Configuration(String apiKey) {
        if (!TextUtils.isEmpty(apiKey)) {
            this.apiKey = apiKey;
        }
    }

    /**
     * Copies every argument as given, with no empty check, so null values replace the defaults.
     */
    public Configuration(boolean withUTest, String apiKey, Applause.Mode mode, boolean reportOnShakeEnabled, String defaultUser, String serverURL) {
        this.withUTest = withUTest;
        this.apiKey = apiKey;
        this.mode = mode;
        this.reportOnShakeEnabled = reportOnShakeEnabled;
        this.defaultUser = defaultUser;
        this.serverURL = serverURL;
    }

    public static class Builder implements IBuilder {

        Configuration conf;
        Context context;

        public Builder(Context context) {
            this.context = context;
            conf = new Configuration();
        }

        @Override
        public Configuration build() {
            return conf;
        }

        @Override
        public IBuilder withUTestEnabled(boolean enabled) {
            conf.withUTest = enabled;
            return this;
        }

        @Override
        public IBuilder withAPIKey(String apiKey) {
            conf.apiKey = apiKey;
            return this;
        }

        @Override
        public IBuilder withAPIKey(int apiKeyResId) {
            // Resolves the resource right away through the builder's Context, so that Context must
            // be non-null when this is called.
            conf.apiKey = context.getString(apiKeyResId);
            return this;
        }

        @Override
        public IBuilder withMode(Applause.Mode mode) {
            conf.mode = mode;
            return this;
        }

        @Override
        public IBuilder withReportOnShakeEnabled(boolean enabled) {
            conf.reportOnShakeEnabled = enabled;
            return this;
        }

        @Override
        public IBuilder withDefaultUser(String username) {
            conf.defaultUser = username;
            return this;
        }

        @Override
        public IBuilder withServerURL(String serverURL) {
            conf.serverURL = serverURL;
            return this;
        }
    }


}
