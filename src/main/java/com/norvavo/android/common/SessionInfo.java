/*
 * Holds the state of one session (initial condition string, session key, Bootstrap and TestCycle)
 * and persists it as a JSON object keyed by the constants below. readFromFile parses a file with
 * fromJSONObject and falls back to getDefault when the content is empty or not valid JSON, while
 * writeToFile overwrites the file with toJson output. equals and hashCode cover all four fields
 * null-safely.
 */
package com.norvavo.android.common;

import android.text.TextUtils;

import com.norvavo.android.log.LibLog;
import com.norvavo.android.protocol.model.Bootstrap;
import com.norvavo.android.session.TestCycle;
import com.norvavo.android.util.Files;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Basic information on the session.
 */
public class SessionInfo {

    /**
     * Keys shared by toJson and fromJSONObject; renaming one means existing files written with the
     * old key no longer supply that field.
     */
    public static final String SESSION_KEY = "sessionKey";
    public static final String INITIALCONDITION_KEY = "initialCondition";
    public static final String BOOTSTRAP_KEY = "bootstrap";
    public static final String TEST_CYCLE_KEY = "testCycle";

    public static final String DEFAULT_INITIALCONDITION = "";

    private static final String TAG = SessionInfo.class.getSimpleName();

    // Fields.
    //----------------------------------------------------------------------------------------------

    private String initialCondition = "";

    /**
     * Both fields start from their types' defaults, which the no-arg constructor keeps while it
     * sets sessionKey to null.
     */
    private TestCycle testCycle = TestCycle.getDefault();

    private String sessionKey;

    private Bootstrap bootstrap = Bootstrap.getDefault();

    // Getters.
    //----------------------------------------------------------------------------------------------

    public String getInitialCondition() {
        return initialCondition;
    }
    public String getSessionKey() {
        return sessionKey;
    }
    /**
     * Only this setter rejects null; a null key can still arrive through the constructors or from
     * JSON that lacks the key.
     */
    public void setSessionKey(String key) {
        if (key == null) {
            throw new IllegalArgumentException("New session key cannot be null");
        }
        sessionKey = key;
    }
    public Bootstrap getBootstrap() {
        return bootstrap;
    }
    public TestCycle getTestCycle() {
        return testCycle;
    }

    //setters
    //----------------------------------------------------------------------------------------------

    public void setTestCycle(TestCycle testCycle) {
        this.testCycle = testCycle;
    }

    // Construction.
    //----------------------------------------------------------------------------------------------

    public SessionInfo() {
        // A null key marks a session without a key; toJson then drops the entry, because
        // JSONObject.put with a null value removes the mapping.
        sessionKey = null;

    }

    public SessionInfo(String initialCondition, String sessionKey, Bootstrap bootstrap, TestCycle testCycle) {
        this.initialCondition = initialCondition;
        this.sessionKey = sessionKey;
        this.bootstrap = bootstrap;
        this.testCycle = testCycle;
    }

    /**
     * Construct from JSON object.
     *
     * @param jsonSessionInfo JSON object
     * @return session information
     */
    public static SessionInfo fromJSONObject(JSONObject jsonSessionInfo) {
        // optString gives "" for a missing key, which matches the default initial condition.
        String initialCondition = jsonSessionInfo.optString(INITIALCONDITION_KEY);
        // The explicit null fallback keeps an absent key as null rather than "", so it reads back
        // the same way toJson wrote it.
        String sessionKey = jsonSessionInfo.optString(SESSION_KEY, null);
        // optJSONObject yields null when the key is missing or its value is not an object, and
        // that null is passed on to the nested parsers.
        Bootstrap bootstrap = Bootstrap.fromJSONObject(jsonSessionInfo.optJSONObject(BOOTSTRAP_KEY));
        TestCycle testCycle = TestCycle.fromJson(jsonSessionInfo.optJSONObject(TEST_CYCLE_KEY));
        SessionInfo sessionInfo = new SessionInfo(initialCondition, sessionKey, bootstrap, testCycle);
        return sessionInfo;
    }

    public JSONObject toJson() {
        // Writes the same four keys that fromJSONObject reads, with bootstrap and testCycle nested
        // as their own JSON objects.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(INITIALCONDITION_KEY, this.initialCondition);
            jsonObject.put(SESSION_KEY, this.sessionKey);
            jsonObject.put(BOOTSTRAP_KEY, this.bootstrap.toJson());
            jsonObject.put(TEST_CYCLE_KEY, this.testCycle.toJson());
        } catch (JSONException e) {

        }
        return jsonObject;
    }

    /**
     * Load session data from JSON file.
     *
     * @param file file to read the JSON data from
     * @return session information
     */
    public static SessionInfo readFromFile(File file) {
        SessionInfo info;
        String sessionInfoString = Files.readFile(file, 0);
        // TextUtils.isEmpty covers both null and empty content, so either case yields the default
        // session.
        if (TextUtils.isEmpty(sessionInfoString)) {
            //if it's null or ""
            info = SessionInfo.getDefault();
        } else {
            try{
                JSONObject jsonObject = new JSONObject(sessionInfoString);
                info = fromJSONObject(jsonObject);
            } catch (JSONException e) {
                // Malformed JSON also falls back to the defaults, so whenever this method returns,
                // the result is non-null.
                info = SessionInfo.getDefault();
            }
        }
        return info;
    }

    /**
     * Gives the same values the no-arg constructor leaves: empty initial condition, null key, and
     * default bootstrap and test cycle.
     */
    public static SessionInfo getDefault() {
        return new SessionInfo("", null, Bootstrap.getDefault(), TestCycle.getDefault());
    }

    public void writeToFile(File file) {
        try {
            // Passing false opens the file for overwriting, so each write replaces the previous
            // content. The inner finally closes the writer even when write throws, and both
            // failures end in the log below.
            FileWriter fw = new FileWriter(file, false);
            try {
                fw.write(this.toJson().toString());
            } finally {
                fw.close();
            }
        } catch (IOException e) {
            LibLog.e(TAG, "Could not write session info to file.");
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SessionInfo that = (SessionInfo) o;

        // Each field is compared null-safely, so two sessions with null keys are equal when
        // everything else matches.
        if (bootstrap != null ? !bootstrap.equals(that.bootstrap) : that.bootstrap != null)
            return false;
        if (initialCondition != null ? !initialCondition.equals(that.initialCondition) : that.initialCondition != null)
            return false;
        if (sessionKey != null ? !sessionKey.equals(that.sessionKey) : that.sessionKey != null)
            return false;
        if (testCycle != null ? !testCycle.equals(that.testCycle) : that.testCycle != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // The multiplier-31 combination uses the same four fields as equals, in a different order,
        // which still keeps equal sessions hashing equally.
        int result = initialCondition != null ? initialCondition.hashCode() : 0;
        result = 31 * result + (testCycle != null ? testCycle.hashCode() : 0);
        result = 31 * result + (sessionKey != null ? sessionKey.hashCode() : 0);
        result = 31 * result + (bootstrap != null ? bootstrap.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "SessionInfo{" +
                "initialCondition='" + initialCondition + '\'' +
                ", testCycle=" + testCycle +
                ", sessionKey='" + sessionKey + '\'' +
                ", bootstrap=" + bootstrap +
                '}';
    }
}
