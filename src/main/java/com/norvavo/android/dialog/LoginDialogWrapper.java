/*
 * Chooses between the password login dialog and the quick login dialog from an identify response
 * and shows it.
 */
package com.norvavo.android.dialog;

import com.norvavo.android.inject.AppInjector;
import com.norvavo.android.protocol.identify.IdentifyResponse;

public class LoginDialogWrapper {
    public void show(IdentifyResponse identifyResponse) {
        LoginDialog loginDialog;

        // An empty user list sends the user to the password form; any listed users get the
        // quick-pick list instead.
        if (identifyResponse.getUsers().isEmpty()) {
            loginDialog = AppInjector.getInstance(PasswordLoginDialog.class);
        } else {
            loginDialog = AppInjector.getInstance(QuickLoginDialog.class);
        }

        // The response is set before show, because the quick dialog builds its list adapter from
        // it.
        loginDialog.setIdentifyResponse(identifyResponse);
        loginDialog.show();
    }
}
