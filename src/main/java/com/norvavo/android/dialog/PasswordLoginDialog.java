/*
 * Runs the login dialog with the password form layout, connecting that form to the dialog's login
 * handling and routing login results and saved state through the form.
 */
package com.norvavo.android.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;

import com.norvavo.android.R;
import com.norvavo.android.protocol.login.LoginResponse;

@SuppressLint("ViewConstructor")
public class PasswordLoginDialog extends LoginDialog {
    LoginDialogPasswordAuthView loginDialogPasswordAuthView;

    public PasswordLoginDialog(Context context) {
        super(context, R.layout.applause_login_normal);
    }

    @Override
    public void show() {
        // The form view is looked up only after super.show, and the other overrides here use it,
        // so this dialog must be shown before it gets a login result or saves or restores state.
        super.show();
        loginDialogPasswordAuthView = (LoginDialogPasswordAuthView) findViewById(R.id.applause_login_dialog_password_auth_view);
        // Clicks in the form now reach this dialog's own login methods.
        loginDialogPasswordAuthView.setLoginInterface(this);
    }

    @Override
    public void onLoginFinished(LoginResponse.Status status) {
        // The base dialog handles the result first, then the form shows the matching message and
        // hides its loading overlay.
        super.onLoginFinished(status);
        loginDialogPasswordAuthView.processAuthResult(status);
    }

    @Override
    protected Bundle saveState() {
        return loginDialogPasswordAuthView.saveState();
    }

    @Override
    protected void restoreState(Bundle state) {
        loginDialogPasswordAuthView.restoreState(state);
    }
}
