/*
 * Keeps a login button enabled only while both the email field and the password field contain
 * text.
 */
package com.norvavo.android.dialog;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;

public class LoginDialogTextWatcher implements TextWatcher {

    Button loginBtn;
    EditText emailEditText;
    EditText passwordEditText;

    /**
     * One instance is meant to be added to both fields, so edits to either one recheck both.
     */
    public LoginDialogTextWatcher(EditText emailEditText, EditText passwordEditText, Button loginBtn) {
        this.emailEditText = emailEditText;
        this.passwordEditText = passwordEditText;
        this.loginBtn = loginBtn;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Rechecks both fields on every edit regardless of which field changed; for example email
        // "a" with an empty password leaves the button disabled.
        boolean hasUser = !TextUtils.isEmpty(emailEditText.getText());
        boolean hasPassword = !TextUtils.isEmpty(passwordEditText.getText());
        loginBtn.setEnabled(hasUser && hasPassword);
    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
