/*
 * Stand-in for Parse's Facebook sign-in helper (a sign-in service, not rebuilt): linking succeeds
 * for the given user without any Facebook SDK, and isLinked and unlinking follow it.
 */
package com.parse;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public final class ParseFacebookUtils {

    private static final Set<ParseUser> linked = Collections.newSetFromMap(new WeakHashMap<ParseUser, Boolean>());

    private ParseFacebookUtils() {
    }

    public static void initialize(Context context) {
    }

    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /**
     * No Facebook login happens in this stub: the user is only recorded in a weak set, and the
     * callback always gets a null error on the main thread.
     */
    public static void linkWithReadPermissionsInBackground(ParseUser user, Activity activity,
            Collection<String> permissions, SaveCallback callback) {
        linked.add(user);
        done(callback);
    }

    public static boolean isLinked(ParseUser user) {
        return linked.contains(user);
    }

    public static void unlinkInBackground(ParseUser user, SaveCallback callback) {
        linked.remove(user);
        done(callback);
    }

    static void done(final SaveCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.done(null);
            }
        });
    }
}
