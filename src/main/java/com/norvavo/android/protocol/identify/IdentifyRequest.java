/*
 * Builds the JSON body for the device/identify call. `toJson` collects the configured API key, the
 * library version, the device's current full condition, the mode and the application version into
 * a `Tree`, then minifies it. All four injected fields must be set before `toJson` runs, and the
 * condition is read fresh on each call.
 */
package com.norvavo.android.protocol.identify;

import android.content.Context;

import com.norvavo.android.Applause;
import com.norvavo.android.common.AppInfo;
import com.norvavo.android.common.Tree;
import com.norvavo.android.conditions.Condition;
import com.norvavo.android.config.Configuration;
import com.norvavo.android.protocol.Request;
import com.norvavo.android.protocol.model.Version;

import com.google.inject.Inject;

public class IdentifyRequest implements Request {

    @Inject
    Configuration configuration;
    @Inject
    Context context;
    @Inject
    Version version;
    @Inject
    AppInfo appInfo;

    @Override
    public String toJson() {
        Tree res = new Tree();
        res.setValue("application_key", configuration.apiKey);
        res.attachTree("library_version", version.toTree());
        res.attachTree("initial_condition", Condition.getFullCondition(context));
        // Only `Applause.Mode.QA` gives "QA_MODE"; any other value, including null, is sent as
        // "MARKET_MODE".
        res.setValue("mode", (configuration.mode == Applause.Mode.QA ? "QA_MODE" : "MARKET_MODE"));
        res.attachTree("application_version", appInfo.getVersion().toTree());
        return res.toMinifiedJSON();
    }
}
