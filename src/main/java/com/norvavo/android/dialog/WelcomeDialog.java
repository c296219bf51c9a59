/*
 * Shows a splash message once for each new message hash. setMessage compares the incoming hash
 * with the one saved in private shared preferences. When they differ and the message has text, it
 * fills in the message, saves the new hash and text, and shows the dialog; the confirm button
 * dismisses it.
 */
package com.norvavo.android.dialog;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.norvavo.android.R;
import com.norvavo.android.protocol.model.SplashMessage;
import com.norvavo.android.ui.WelcomeScreenView;

public class WelcomeDialog extends ApplauseDialog implements View.OnClickListener {

    public static final String APPLAUSE_SPLASH = "ApplauseSplash";
    public static final String APPLAUSE_SPLASH_HASH = "ApplauseSplashHash";
    public static final String APPLAUSE_SPLASH_MESSAGE = "ApplauseSplashMessage";

    final SharedPreferences sharedPreferences;

    public WelcomeDialog(Context context) {
        super(context, R.layout.applause_welcome_screen);
        // The preferences file is private to the app and holds the last shown hash and message.
        sharedPreferences = context.getSharedPreferences(APPLAUSE_SPLASH, Context.MODE_PRIVATE);
    }

    @Override
    public void show() {
        super.show();
        WelcomeScreenView welcomeScreenView = (WelcomeScreenView) findViewById(R.id.applause_welcome_screen_container);
        welcomeScreenView.getConfirmButton().setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        dismiss();

    }

    public void setMessage(SplashMessage splashMessage) {
        String hash = sharedPreferences.getString(APPLAUSE_SPLASH_HASH, null);
        // A message is shown only when its hash differs from the saved one and its text is
        // non-empty; with no saved hash yet, any non-empty message is shown.
        if (!splashMessage.hash.equals(hash) && !TextUtils.isEmpty(splashMessage.message)) {
            showMessage(splashMessage.message);
            // The hash is saved before the dialog appears, so the same message is skipped next
            // time even if this dialog is closed early.
            sharedPreferences.edit().putString(APPLAUSE_SPLASH_HASH, splashMessage.hash).apply();
            sharedPreferences.edit().putString(APPLAUSE_SPLASH_MESSAGE, splashMessage.message).apply();
            show();
        }
    }

    public void showMessage(String message) {
        TextView splashTextView = (TextView) findViewById(R.id.applause_welcome_screen_content);
        splashTextView.setText(message);
    }
}
