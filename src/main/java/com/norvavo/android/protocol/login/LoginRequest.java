/*
 * Builds the JSON body for the device/login call from the injected configuration, context, library
 * version and app info, plus the current timestamp. The initial condition is either a JSON string
 * given earlier through `setInitialCondition` or, when none was given, the device's full condition
 * computed during `toJson`. The condition is spliced into the minified JSON text instead of being
 * added to the tree.
 */
package com.norvavo.android.protocol.login;

import android.content.Context;

import com.norvavo.android.Applause;
import com.norvavo.android.common.AppInfo;
import com.norvavo.android.common.Tree;
import com.norvavo.android.conditions.Condition;
import com.norvavo.android.config.Configuration;
import com.norvavo.android.protocol.Request;
import com.norvavo.android.protocol.model.Version;
import com.norvavo.android.util.Common;

import com.google.inject.Inject;

public class LoginRequest implements Request {

    @Inject
    Configuration configuration;
    @Inject
    Context context;
    @Inject
    Version version;
    @Inject
    AppInfo appInfo;

    String initialCondition;

    /**
     * Must be called before `toJson` to take effect; leaving the value null makes `toJson` compute
     * the condition itself.
     */
    public void setInitialCondition(String initialCondition) {
        this.initialCondition = initialCondition;
    }

    @Override
    public String toJson() {
        Tree res = new Tree();
        res.attachTree("library_version", version.toTree());
        res.setValue("mode", (configuration.mode == Applause.Mode.QA ? "QA_MODE" : "MARKET_MODE"));
        res.setValue("application_key", appInfo.getApiKey());
        res.setValue("app_platform_id", context.getPackageName());
        res.attachTree("application_version", appInfo.getVersion().toTree());
        // A quoted placeholder is stored and later replaced, quotes included, by raw JSON text, so
        // the condition becomes a nested value and not an escaped string. For example,
        // `{"initial_condition":"#INITIAL_CONDITION#"}` becomes `{"initial_condition":{...}}`. A
        // supplied `initialCondition` is inserted verbatim and must therefore already be valid
        // JSON.
        res.setValue("initial_condition", "#INITIAL_CONDITION#");
        res.setValue("timestamp", Common.getCurrentTimestamp());
       return res.toMinifiedJSON().replace(
               "\"#INITIAL_CONDITION#\"",
               initialCondition == null
                       ? Condition.getFullCondition(context).toMinifiedJSON()
                       : initialCondition
       );
    }

}
