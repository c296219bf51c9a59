/*
 * Stand-in for Parse's Twitter sign-in helper (a sign-in service, not rebuilt): linking succeeds
 * for the given user without any Twitter service, and isLinked and unlinking follow it.
 */
package com.parse;

import android.content.Context;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public final class ParseTwitterUtils {

    private static final Set<ParseUser> linked = Collections.newSetFromMap(new WeakHashMap<ParseUser, Boolean>());

    private ParseTwitterUtils() {
    }

    public static void initialize(String consumerKey, String consumerSecret) {
    }

    public static void link(ParseUser user, Context context, SaveCallback callback) {
        linked.add(user);
        ParseFacebookUtils.done(callback);
    }

    public static boolean isLinked(ParseUser user) {
        return linked.contains(user);
    }

    public static void unlinkInBackground(ParseUser user, SaveCallback callback) {
        linked.remove(user);
        ParseFacebookUtils.done(callback);
    }
}
