/*
 * Login callback for the dialog, with EMPTY as a no-op implementation that ignores all input.
 */
package com.norvavo.android.dialog;

public interface LoginDialogInterface {
    LoginDialogInterface EMPTY = new LoginDialogInterface() {
        @Override
        public void login(CharSequence username, CharSequence password) {
        }
    };

    void login(CharSequence username, CharSequence password);
}
