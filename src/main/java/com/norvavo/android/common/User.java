/*
 * Holds a user's email, name and avatar URL, and converts lists of users to and from JSON arrays
 * of objects with "email", "name" and "avatar" keys. fromJsonArray reads each element through
 * fromJSONObject, and toJson writes the same three keys back for each user.
 */
package com.norvavo.android.common;

import com.norvavo.android.protocol.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class User {

    // Constants.
    //----------------------------------------------------------------------------------------------

    private static final String TAG = User.class.getSimpleName();

    // Fields.
    //----------------------------------------------------------------------------------------------

    private String email;
    private String name;
    private String avatar;

    // Getters.
    //----------------------------------------------------------------------------------------------

    public String getEmail() { return email; }
    public String getName() { return name; }
    public String getAvatarUrl() { return avatar; }

    // Construction.
    //----------------------------------------------------------------------------------------------

    public User(String email, String name, String avatarUrl) {
        this.email = email;
        this.name = name;
        this.avatar = avatarUrl;
    }

    public static List<User> fromJsonArray(JSONArray jsonArray) {
        List<User> users = new ArrayList<User>();
        // A null array yields an empty list rather than null.
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                // An element that is not an object gives null here, which fromJSONObject turns
                // into a user with empty fields, so the list keeps one entry per array element.
                JSONObject jsonUser = jsonArray.optJSONObject(i);
                users.add(fromJSONObject(jsonUser));
            }
        }
        return users;
    }

    public static User fromJSONObject(JSONObject jsonUser) {
        if (jsonUser == null) {
            return new User("", "", "");
        }
        // optString returns "" for a missing key, so absent fields become empty strings rather
        // than null.
        String email = jsonUser.optString("email");
        String name = jsonUser.optString("name");
        String avatarUrl = jsonUser.optString("avatar");
        return new User(email, name, avatarUrl);
    }

    public static JSONArray toJson(List<User> users) {
        JSONArray jsonArray = new JSONArray();
        for (User user : users) {
            JSONObject jsonObject = new JSONObject();
            // The fields are read directly, and the key names must match the ones fromJSONObject
            // reads for the output to parse back.
            JsonUtils.safePut(jsonObject,"email", user.email);
            JsonUtils.safePut(jsonObject,"name", user.name);
            JsonUtils.safePut(jsonObject,"avatar", user.avatar);
            jsonArray.put(jsonObject);
        }
        return jsonArray;
    }
}
