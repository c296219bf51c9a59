/*
 * Decides what happens once an identify call returns on the UI thread. A NONE permission in the
 * bootstrap shows the disabling dialog and stops there. Otherwise a login notification is set. If
 * a username is stored, a silent login runs with the stored credentials; if not, the login dialog
 * opens. The nested listener handles the outcome: a failed silent login falls back to the same
 * dialog, and a success updates the notification and enables shake detection. Every collaborator
 * is fetched from the injector when it is needed rather than held in a field.
 */
package com.norvavo.android.logic;

import com.norvavo.android.auth.AuthStorage;
import com.norvavo.android.dialog.AlertDialog;
import com.norvavo.android.dialog.DisableAppDialog;
import com.norvavo.android.dialog.LoginDialogWrapper;
import com.norvavo.android.inject.AppInjector;
import com.norvavo.android.notification.Notifier;
import com.norvavo.android.protocol.identify.IdentifyResponse;
import com.norvavo.android.protocol.login.LoginResponse;
import com.norvavo.android.protocol.model.Permission;
import com.norvavo.android.session.QaLoginHandler;
import com.norvavo.android.session.Session;
import com.norvavo.android.util.ShakeDetector;

public class IdentifyFinishedListener implements QaIdentifyHandler.OnIdentifyFinishedListener {
    @Override
    public void onIdentifyFinished(IdentifyResponse response) {
        // A NONE permission ends the flow here, so no notification is added and no login is tried.
        if (response.getBootstrap().permission == Permission.NONE) {
            displayDisableAppDialog();
        } else {
            // The notification is set before a branch is chosen, so it exists on both the dialog
            // path and the silent-login path.
            addLoginNotification();
            AuthStorage authStorage = AppInjector.getInstance(AuthStorage.class);
            String username = authStorage.getUsername();
            // An empty stored username means there are no saved credentials, so the user must log
            // in through the dialog. length() needs getUsername to return a non-null string.
            if (username.length() == 0) {
                displayLoginActivity(response);
            } else {
                QaLoginHandler qaLoginHandler = AppInjector.getInstance(QaLoginHandler.class);
                Session session = AppInjector.getInstance(Session.class);
                // The listener is registered before login starts so the result reaches it. It
                // keeps this instance and the identify response so a failure can reopen the dialog
                // with the same data.
                qaLoginHandler.setOnLoginFinishedListener(new SilentLoginFinishedListener(this, response, username));
                qaLoginHandler.login(session, username, authStorage.getPassword());
            }
        }
    }

    void displayDisableAppDialog() {
        AlertDialog alertDialog = AppInjector.getInstance(DisableAppDialog.class);
        alertDialog.show();
    }

    void displayLoginActivity(IdentifyResponse response) {
        AppInjector.getInstance(LoginDialogWrapper.class).show(response);
    }

    private void addLoginNotification() {
        Notifier notifier = AppInjector.getInstance(Notifier.class);
        notifier.setLoginNotification();
    }

    /**
     * Carries the identify response and username from a silent login attempt through to its
     * outcome.
     */
    static class SilentLoginFinishedListener implements QaLoginHandler.OnLoginFinishedListener {

        private IdentifyFinishedListener identifyFinishedListener;
        private IdentifyResponse response;
        private String username;

        public SilentLoginFinishedListener(IdentifyFinishedListener identifyFinishedListener, IdentifyResponse response, String username) {
            this.identifyFinishedListener = identifyFinishedListener;
            this.response = response;
            this.username = username;
        }

        @Override
        public void onLoginFinished(LoginResponse.Status status) {
            // Any status other than OK, whatever the reason, sends the user to the manual login
            // dialog with the original identify response.
            if (status != LoginResponse.Status.OK) {
                identifyFinishedListener.displayLoginActivity(response);
            } else {
                Notifier notifier = AppInjector.getInstance(Notifier.class);
                notifier.updateLoginNotification(username, response);
                // Shake detection, which QaClient turns off at construction, is switched on only
                // in this success branch.
                AppInjector.getInstance(ShakeDetector.class).enable();
            }
        }

    }

}
