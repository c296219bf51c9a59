/*
 * Wraps `JSONObject.put` for six value types and swallows `JSONException`, so callers can build
 * objects without try/catch. Each overload returns the object it was given, because `put` returns
 * the same instance, so calls can be chained. When a put fails, the key is left absent or keeps
 * its previous value.
 */
package com.norvavo.android.protocol;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

    /**
     * A `JSONException` from `put`, for example on a null name, is ignored. A null `jsonObject`
     * still throws `NullPointerException`, because only `JSONException` is caught.
     */
    public static JSONObject safePut(JSONObject jsonObject, String name, String value) {
        try {
            jsonObject = jsonObject.put(name, value);
        } catch (JSONException e) {
            // skipp
        }
        return jsonObject;
    }

    public static JSONObject safePut(JSONObject jsonObject, String name, int value){
        try {
            jsonObject = jsonObject.put(name, value);
        } catch (JSONException e) {
            // skipp
        }
        return jsonObject;
    }

    public static JSONObject safePut(JSONObject jsonObject, String name, boolean value){
        try {
            jsonObject = jsonObject.put(name, value);
        } catch (JSONException e) {
            // skipp
        }
        return jsonObject;
    }

    /**
     * `JSONObject` rejects NaN and infinite doubles with `JSONException`, so such a value is
     * silently left out of the object.
     */
    public static JSONObject safePut(JSONObject jsonObject, String name, double value){
        try {
            jsonObject = jsonObject.put(name, value);
        } catch (JSONException e) {
            // skipp
        }
        return jsonObject;
    }

    public static JSONObject safePut(JSONObject jsonObject, String name, JSONObject value){
        try {
            jsonObject = jsonObject.put(name, value);
        } catch (JSONException e) {
            // skipp
        }
        return jsonObject;
    }

    public static JSONObject safePut(JSONObject jsonObject, String name, JSONArray value){
        try {
            jsonObject = jsonObject.put(name, value);
        } catch (JSONException e) {
            // skipp
        }
        return jsonObject;
    }
}
