/*
 * Login overlay that shows the app version, pauses shake detection while visible and sends
 * credentials to the injected QA login handler. A successful login closes it, while a back release
 * or a tap outside logs in with the anonymous account, after which the base class closes the
 * dialog by default. Closing re-enables shake detection and passes the splash message from the
 * identify response to the welcome dialog. For that reason setIdentifyResponse must be called
 * before the dialog can close.
 */
package com.norvavo.android.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.KeyEvent;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.norvavo.android.R;
import com.norvavo.android.common.AppInfo;
import com.norvavo.android.common.User;
import com.norvavo.android.inject.AppInjector;
import com.norvavo.android.protocol.identify.IdentifyResponse;
import com.norvavo.android.protocol.login.LoginResponse;
import com.norvavo.android.protocol.model.Version;
import com.norvavo.android.session.QaLoginHandler;
import com.norvavo.android.session.Session;
import com.norvavo.android.util.ShakeDetector;

import com.google.inject.Inject;

@SuppressLint("ViewConstructor")
public class LoginDialog extends ApplauseDialog implements LoginDialogInterface,
        QaLoginHandler.OnLoginFinishedListener, PopupWindow.OnDismissListener {

    TextView txvAppVersion;
    CharSequence username, password;
    @Inject WelcomeDialog welcomeDialog;
    @Inject QaLoginHandler loginHandler;
    @Inject Session activeSession;
    @Inject ShakeDetector shakeDetector;
    private IdentifyResponse identifyResponse;
    /**
     * Runs after the base constructor, so it is not yet set while attachViews executes.
     */
    Version appVersion = AppInjector.getInstance(AppInfo.class).getVersion();

    public LoginDialog(Context context, int resId) {
        super(context, resId);
        AppInjector.injectMembers(this);
    }

    public void setIdentifyResponse(IdentifyResponse identifyResponse) {
        this.identifyResponse = identifyResponse;
    }

    @Override
    public void show() {
        super.show();

        // Makes the base class's outside-tap handler call onDismiss, which starts an anonymous
        // login.
        setOnDismissListener(this);

        txvAppVersion = (TextView) findViewById(R.id.applause_login_app_version);
        String appVersionString = getContext().getString(R.string.applause_login_app_version,
                appVersion.getName(), appVersion.getNumber());
        txvAppVersion.setText(appVersionString);

        shakeDetector.disable();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back logs in anonymously once, on release, then the base class consumes the key and may
        // also dismiss.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            performAnonymousLogin();
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * INFO: Performs quick login with predefined anonymous account.
     */
    void performAnonymousLogin() {
        login(Session.ANONYMOUS_USER, null);
    }

    void performQuickLogin(User user) {
        login(user.getEmail(), null);
    }

    @Override
    public void login(CharSequence username, CharSequence password) {
        this.username = username;
        this.password = password;

        // Registers itself before each call, so the result comes back to onLoginFinished.
        loginHandler.setOnLoginFinishedListener(this);
        loginHandler.login(activeSession, String.valueOf(username), String.valueOf(password));
    }

    @Override
    public void dismiss() {
        shakeDetector.enable();
        super.dismiss();
        // Runs on every close, including the dismiss that rotation performs before showing again;
        // a null identifyResponse throws here.
        welcomeDialog.setMessage(identifyResponse.getSplashMessage());
    }

    @Override
    public void onLoginFinished(LoginResponse.Status status) {
        // Any other status keeps the dialog open for another try.
        if (status == LoginResponse.Status.OK) {
            dismiss();
        }
    }

    @Override
    public void onDismiss() {
        performAnonymousLogin();
    }

}
