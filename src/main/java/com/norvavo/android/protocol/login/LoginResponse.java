/*
 * Holds the parsed reply of the login call. `fromJson` maps the status case-insensitively and
 * fills the session key, bootstrap and test cycles only when the status is OK; for any other
 * status they stay null. `getDefault` builds an OK reply with empty contents. `equals` and
 * `hashCode` both compare all four fields by value, so the two stay consistent.
 */
package com.norvavo.android.protocol.login;

import com.norvavo.android.protocol.model.Bootstrap;
import com.norvavo.android.session.TestCycle;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class LoginResponse {

    public enum Status {
        OK, BAD_REQUEST, BAD_CREDENTIALS, BAD_APPLICATION, BAD_MODE, BAD_LIBRARY,
        BAD_ENVIRONMENT, APPLICATION_INACTIVE, TOO_MANY_DEVICES, BAD_CONDITION,
        BAD_TIMESTAMP, INTERNAL_ERROR, UNKNOWN;

        /**
         * Matches enum names ignoring case; for example, "bad_mode" gives `BAD_MODE`. Null, "" and
         * any unrecognized text give `UNKNOWN` instead of throwing.
         */
        public static Status fromString(String status) {
            if (status != null) {
                for (Status s : values()) {
                    if (status.equalsIgnoreCase(s.name())) {
                        return s;
                    }
                }
            }
            return UNKNOWN;
        }
    }

    public Status status;
    public String sessionKey;
    public Bootstrap bootstrap;
    public List<TestCycle> testCycles;

    public static LoginResponse fromJson(JSONObject response) {
        LoginResponse result = new LoginResponse();
        // A missing "status" key becomes "", which maps to `UNKNOWN`.
        result.status = Status.fromString(response.optString("status", ""));
        // Callers must check `status` before using the other fields, because for any status other
        // than OK they stay null. A missing "session_key" becomes "", while missing bootstrap or
        // cycle data is passed to their factories as null.
        if (result.status == Status.OK) {
            result.sessionKey = response.optString("session_key", "");
            result.bootstrap = Bootstrap.fromJSONObject(response.optJSONObject("bootstrap"));
            result.testCycles = TestCycle.fromJsonArray(response.optJSONArray("ut_test_cycles"));
        }
        return result;
    }

    /**
     * Gives an OK reply whose fields are all non-null: an empty session key, the default bootstrap
     * and a new empty, mutable cycle list.
     */
    public static LoginResponse getDefault() {
        LoginResponse loginResponse = new LoginResponse();
        loginResponse.status = Status.OK;
        loginResponse.sessionKey = "";
        loginResponse.bootstrap = Bootstrap.getDefault();
        loginResponse.testCycles = new ArrayList<TestCycle>();
        return loginResponse;
    }


    @Override
    public String toString() {
        return "LoginResponse{" +
                "status=" + status +
                ", sessionKey='" + sessionKey + '\'' +
                ", bootstrap=" + bootstrap +
                ", testCycles=" + testCycles +
                '}';
    }

    /**
     * Requires the exact same class, so an instance of a subclass is never equal to this one. A
     * null field matches only a null field in the other object.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        LoginResponse that = (LoginResponse) o;

        if (bootstrap != null ? !bootstrap.equals(that.bootstrap) : that.bootstrap != null)
            return false;
        if (sessionKey != null ? !sessionKey.equals(that.sessionKey) : that.sessionKey != null)
            return false;
        if (status != that.status) return false;
        if (testCycles != null ? !testCycles.equals(that.testCycles) : that.testCycles != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Uses the standard multiply-by-31 combination over the same four fields `equals`
        // compares, with 0 for each null field, so equal objects always get equal hashes.
        int result = status != null ? status.hashCode() : 0;
        result = 31 * result + (sessionKey != null ? sessionKey.hashCode() : 0);
        result = 31 * result + (bootstrap != null ? bootstrap.hashCode() : 0);
        result = 31 * result + (testCycles != null ? testCycles.hashCode() : 0);
        return result;
    }
}
