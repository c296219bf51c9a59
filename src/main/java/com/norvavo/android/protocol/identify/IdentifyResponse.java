/*
 * Holds the parsed reply of the identify call: result status, bootstrap, user list and splash
 * message. `fromJson` reads each part with `opt*` accessors and hands it to that type's own
 * factory, so a missing key reaches the factory as an empty string or null. `toJson` writes the
 * four parts back under the same keys `fromJson` reads. The fields have no setters, so an instance
 * does not change after construction.
 */
package com.norvavo.android.protocol.identify;

import com.norvavo.android.common.User;
import com.norvavo.android.logic.IdentifyResult;
import com.norvavo.android.protocol.JsonUtils;
import com.norvavo.android.protocol.model.Bootstrap;
import com.norvavo.android.protocol.model.ConditionFilters;
import com.norvavo.android.protocol.model.SplashMessage;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class IdentifyResponse {
    public static final String TAG = IdentifyResponse.class.getSimpleName();

    private IdentifyResult result;
    private List<User> users;
    private Bootstrap bootstrap;
    private SplashMessage splashMessage;

    public IdentifyResult getResult(){
        return result;
    }

    public Bootstrap getBootstrap() {
        return bootstrap;
    }

    /**
     * Delegates to the bootstrap, so this throws `NullPointerException` if the bootstrap is null.
     */
    public ConditionFilters getConfiguration() {
        return bootstrap.getConfiguration();
    }

    public List<User> getUsers() {
        return users;
    }

    public SplashMessage getSplashMessage(){
        return splashMessage;
    }

    public IdentifyResponse(
            IdentifyResult identifyResult,
            Bootstrap bootstrap,
            List<User> users,
            SplashMessage splashMessage) {
        this.result = identifyResult;
        this.bootstrap = bootstrap;
        this.users = users;
        this.splashMessage = splashMessage;
    }

    /**
     * A missing "status" gives "" from `optString`, and missing objects or arrays give null. How
     * each of these is handled depends on the factory that receives it.
     */
    public static IdentifyResponse fromJson(JSONObject jsonObject) {
        String status = jsonObject.optString("status");
        JSONObject bootstrapObj = jsonObject.optJSONObject("bootstrap");
        JSONArray users = jsonObject.optJSONArray("users");
        JSONObject splashMessageObj = jsonObject.optJSONObject("message");

        IdentifyResult result = IdentifyResult.fromString(status);
        Bootstrap bootstrap = Bootstrap.fromJSONObject(bootstrapObj);
        List<User> usersList = User.fromJsonArray(users);
        SplashMessage splashMessage = SplashMessage.fromJson(splashMessageObj);

        return new IdentifyResponse(result, bootstrap, usersList, splashMessage);
    }

    /**
     * Each part is dereferenced, so a null result, bootstrap or splash message throws
     * `NullPointerException` here instead of being omitted.
     */
    public String toJson(){
        JSONObject res = new JSONObject();
        JsonUtils.safePut(res, "status", result.toString());
        JsonUtils.safePut(res, "bootstrap", bootstrap.toJson());
        JsonUtils.safePut(res, "users", User.toJson(users));
        JsonUtils.safePut(res, "message", splashMessage.toJson());
        return res.toString();
    }

}
