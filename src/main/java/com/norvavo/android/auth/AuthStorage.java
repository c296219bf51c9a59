package com.norvavo.android.auth;

import android.content.Context;
import android.content.SharedPreferences;

import com.norvavo.android.inject.AppInjector;

/**
 * Storage for authorization credentials.
 */
public class AuthStorage {

    /**
     * Name of the storage.
     */
    final static String STORAGE_NAME = "auth_storage";

    /**
     * Key for username in storage preferences.
     */
    final static String USERNAME = "username";

    /**
     * Key for password in storage preferences.
     */
    final static String PASSWORD = "password";

    private final SharedPreferences storagePrefs;

    public AuthStorage() {
        Context context = AppInjector.getInstance(Context.class);
        //noinspection ResourceType
        storagePrefs = context.getSharedPreferences(STORAGE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Store credentials.
     *
     * @param username username
     * @param password password
     */
    public void setAuth(CharSequence username, CharSequence password) {
        if (username == null || username.length() == 0) {
            return;
        }
        SharedPreferences.Editor ed = storagePrefs.edit();
        ed.putString(USERNAME, username.toString());
        if (password != null && password.length() > 0) {
            ed.putString(PASSWORD, password.toString());
        }
        ed.commit();
    }

    /**
     * Retrieve stored username.
     *
     * @return username
     */
    public String getUsername() {
        return storagePrefs.getString(USERNAME, "");
    }

    /**
     * Retrieve stored password.
     *
     * @return password
     */
    public String getPassword() {
        return storagePrefs.getString(PASSWORD, "");
    }

    /**
     * Clean stored values.
     */
    public void clean() {
        SharedPreferences.Editor ed = storagePrefs.edit();
        ed.remove(USERNAME);
        ed.remove(PASSWORD);
        ed.commit();
    }
}
