/*
 * Shows the email and password login form, enables its login button only when both fields are
 * filled, and passes the user's choice to a LoginDialogInterface. After inflation the view looks
 * up its children and, outside design tools, wires a shared text watcher and click listeners and
 * prefills the fields from configuration and stored credentials. A click on either button calls
 * the interface and fades in a loading overlay. The owning dialog later reports the outcome
 * through processAuthResult, which shows an error message and fades the overlay out. saveState and
 * restoreState carry the typed text across recreation.
 */
package com.norvavo.android.dialog;

import com.norvavo.android.session.Session;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.norvavo.android.R;
import com.norvavo.android.auth.AuthStorage;
import com.norvavo.android.config.Configuration;
import com.norvavo.android.inject.AppInjector;
import com.norvavo.android.protocol.login.LoginResponse;

public class LoginDialogPasswordAuthView extends FrameLayout implements View.OnClickListener {
    /* Saved state bundle keys */
    public static final String EMAIL_KEY = "email";
    public static final String PASSWORD_KEY = "password";
    View loadingPage;
    View errorContainer;
    Button loginBtn;
    Button anonymousBtn;
    EditText emailEditText;
    EditText passwordEditText;
    TextView errorText;
    Animation animationFadeIn;
    Animation animationFadeOut;

    /**
     * Starts as a non-null default, so a click before setLoginInterface is called still has an
     * object to call.
     */
    LoginDialogInterface loginInterface = LoginDialogInterface.EMPTY;

    public LoginDialogPasswordAuthView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LoginDialogPasswordAuthView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        emailEditText = (EditText) findViewById(R.id.applause_login_email_edit);
        passwordEditText = (EditText) findViewById(R.id.applause_login_password_edit);
        loginBtn = (Button) findViewById(R.id.applause_login_btn_login);
        anonymousBtn = (Button) findViewById(R.id.applause_login_btn_anon_login);
        loadingPage = findViewById(R.id.applause_login_loading_page);
        errorText = (TextView) findViewById(R.id.applause_login_error_text);
        errorContainer = findViewById(R.id.applause_login_error_container);
        // isInEditMode is true in layout design tools, so a preview only looks up the child views
        // and skips the injector lookups and listener setup in init.
        if (!isInEditMode()) {
            init();
        }
    }

    void init() {
        // The button starts disabled and only the text watcher turns it back on, once both fields
        // hold text.
        loginBtn.setEnabled(false);
        // One watcher serves both fields and is attached before any prefill below, so those
        // setText calls fire it; if both an email and a password are prefilled, the button is
        // already enabled when the form appears.
        LoginDialogTextWatcher loginDialogTextWatcher = new LoginDialogTextWatcher(emailEditText, passwordEditText, loginBtn);
        emailEditText.addTextChangedListener(loginDialogTextWatcher);
        passwordEditText.addTextChangedListener(loginDialogTextWatcher);
        animationFadeOut = AnimationUtils.loadAnimation(getContext(), R.anim.applause_login_fadeout);
        animationFadeIn = AnimationUtils.loadAnimation(getContext(), R.anim.applause_login_fadein);

        // The configured default user is applied first, so a stored username set further down
        // replaces it.
        Configuration configuration = AppInjector.getInstance(Configuration.class);
        if (!TextUtils.isEmpty(configuration.defaultUser)) {
            emailEditText.setText(configuration.defaultUser);
        }

        loginBtn.setOnClickListener(this);
        anonymousBtn.setOnClickListener(this);
        AuthStorage authStorage = AppInjector.getInstance(AuthStorage.class);

        if (!TextUtils.isEmpty(authStorage.getUsername())) {
            emailEditText.setText(authStorage.getUsername());
        }

        // A stored password is only filled in when it is non-empty, so an empty stored value
        // leaves the field as it was.
        if (!TextUtils.isEmpty(authStorage.getPassword())) {
            passwordEditText.setText(authStorage.getPassword());
        }
    }

    @Override
    public void onClick(View view) {
        if (view == loginBtn) {
            // The email and password are passed as the fields' live Editable contents, not copied
            // into strings.
            loginInterface.login(emailEditText.getText(), passwordEditText.getText());
        }

        if (view == anonymousBtn) {
            // The anonymous path sends the session's anonymous user name with a null password,
            // ignoring whatever the fields hold.
            loginInterface.login(Session.ANONYMOUS_USER, null);
        }

        // The loading overlay appears after either button is clicked and stays up until
        // processAuthResult hides it.
        loadingPage.setVisibility(VISIBLE);
        loadingPage.startAnimation(animationFadeIn);
    }

    public void setLoginInterface(LoginDialogInterface loginInterface) {
        this.loginInterface = loginInterface;
    }

    /**
     * Maps the status to an error string, shows it, and removes the loading overlay; for example
     * BAD_CREDENTIALS shows applause_login_error_BAD_CREDENTIALS.
     */
    public void processAuthResult(LoginResponse.Status status) {
        int errorTextId;

        switch (status) {
            case BAD_CREDENTIALS:
                errorTextId = R.string.applause_login_error_BAD_CREDENTIALS;
                break;
            case BAD_APPLICATION:
                errorTextId = R.string.applause_login_error_BAD_APPLICATION;
                break;
            case TOO_MANY_DEVICES:
                errorTextId = R.string.applause_login_error_TOO_MANY_DEVICES;
                break;
            case APPLICATION_INACTIVE:
                errorTextId = R.string.applause_login_error_APPLICATION_INACTIVE;
                break;
            // Every status not listed above falls through to the BAD_ENVIRONMENT message.
            default:
                errorTextId = R.string.applause_login_error_BAD_ENVIRONMENT;
                break;
        }
        errorContainer.setVisibility(VISIBLE);
        errorText.setText(errorTextId);
        // The overlay is set to GONE and then given the fade-out animation, so it animates out
        // instead of vanishing at once.
        loadingPage.setVisibility(GONE);
        loadingPage.startAnimation(animationFadeOut);
    }

    public Bundle saveState() {
        Bundle bundle = new Bundle();
        // String.valueOf turns the Editable into its plain text so the bundle stores a String.
        bundle.putString(LoginDialogPasswordAuthView.EMAIL_KEY, String.valueOf(emailEditText.getText()));
        bundle.putString(LoginDialogPasswordAuthView.PASSWORD_KEY, String.valueOf(passwordEditText.getText()));
        return bundle;
    }

    /**
     * Expects a bundle built by saveState; both fields are overwritten from the EMAIL_KEY and
     * PASSWORD_KEY entries.
     */
    public void restoreState(Bundle bundle) {
        emailEditText.setText(bundle.getString(LoginDialogPasswordAuthView.EMAIL_KEY));
        passwordEditText.setText(bundle.getString(LoginDialogPasswordAuthView.PASSWORD_KEY));
    }
}
