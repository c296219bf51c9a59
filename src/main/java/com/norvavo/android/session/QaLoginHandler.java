package com.norvavo.android.session;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import com.norvavo.android.R;
import com.norvavo.android.common.AppInfo;
import com.norvavo.android.inject.AppInjector;
import com.norvavo.android.logic.AbstractClient;
import com.norvavo.android.notification.Notifier;
import com.norvavo.android.protocol.login.LoginResponse;
import com.norvavo.android.protocol.model.Permission;
import com.norvavo.android.protocol.model.Update;
import com.norvavo.android.protocol.model.Version;

import com.google.inject.Inject;

/**
 * <p>Performs Applause QA Professional product specific operations when the login is finished.
 * Those are a killswitch, notifications, etc.</p> 
 *
 */
public class QaLoginHandler extends LoginHandler {
    @Inject Context context;
    @Inject Notifier notifier;
    @Inject Handler uiHandler;
    
    OnLoginFinishedListener finishedListener = OnLoginFinishedListener.NULL;

    /**
     * Listener notified when the login operation is finished.
     */
    public interface OnLoginFinishedListener {
        /**
         * Default no-op listener, so dispatching never has to check for null.
         */
        public static final OnLoginFinishedListener NULL = new OnLoginFinishedListener() {
            @Override
            public void onLoginFinished(LoginResponse.Status status) {}
        };

        /**
         * Called with the status of the finished login operation.
         */
        void onLoginFinished(LoginResponse.Status status);
    }

    @Inject
    public QaLoginHandler(AbstractClient client) {
        super(client);
    }

    /***************************************************************
     * APPLICATION LOGIC HOOKS
     ***************************************************************/
    /**
     * Sets a listener that will be called when the login is finished (successful or failed).
     * Use this to update your UI elements and possibly dismiss your login screen.
     * For the time being the listener interface is designed to be used on the UI thread.
     * By using a {@link Handler} we ensure this as for now, session operations are not done on the UI thread.
     *
     * @param listener {@link com.norvavo.android.session.QaLoginHandler.OnLoginFinishedListener}
     */
    public void setOnLoginFinishedListener(OnLoginFinishedListener listener) {
        // A null listener is ignored and the one set before stays in place.
        if(listener != null) {
            this.finishedListener = listener;
        }
    }

    @Override
    void postResult(final LoginResponse loginResponse) {
        super.postResult(loginResponse);

        // postResult runs on the login worker thread; posting to uiHandler moves the Toasts and
        // the listener call onto the thread that handler belongs to.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                handleLoginResult(loginResponse);
            }
        });
    }

    /**
     * Calls various hooks when the login was OK or in any failure scenario.
     * Called on the UI thread.
     */
    void handleLoginResult(LoginResponse loginResponse) {
        // Only OK runs the success hooks; the listener is told of every status.
        if(loginResponse.status == LoginResponse.Status.OK) {
            handleLoginSuccess(loginResponse);
        }

        dispatchLoginFinished(loginResponse);
    }

    /**
     * Dispatches the login operation result to the registered finished listener.
     * The handler assumes that the listener will work with the Android API.
     *
     * @param loginResponse
     */
    void dispatchLoginFinished(LoginResponse loginResponse) {
        finishedListener.onLoginFinished(loginResponse.status);
    }

    /**
     * Specific application behavior that needs to be performed after a session has been successfully
     * established.
     */
    void handleLoginSuccess(LoginResponse loginResponse) {
    	// With no permission the process is killed right after the Toast is queued, so the Toast
    	// may never appear and the listener is never called.
    	if(loginResponse.bootstrap.permission == Permission.NONE) {
            killSwitch();
        }

        adjustRegularNotification();
        handlePossibleUpdates(loginResponse);
    }

    private void killSwitch() {
        Toast.makeText(context, R.string.applause_toast_application_blocked, Toast.LENGTH_LONG).show();
        // This ends the whole app process, not just the SDK.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Checks for updates returned in the bootstrap Json object.
     */
    void handlePossibleUpdates(LoginResponse loginResponse) {
        Update update = loginResponse.bootstrap.getUpdate();

        // An empty update link means there is no update; the Toast shows the installed version
        // from AppInfo, not the target version.
        if(!TextUtils.isEmpty(update.link)) {
            Version updateTarget = update.version;
            String updateUrl = update.link;

            addUpdateNotification(updateTarget, updateUrl);
            
            AppInfo info = AppInjector.getInstance(AppInfo.class);
            String toastText = context.getString(R.string.applause_toast_recommended_update, info.getVersion());
            Toast.makeText(  context,
                    toastText,
                    Toast.LENGTH_LONG).show();
        }
    }

    private void addUpdateNotification(Version updateTarget, String updateUrl) {
        notifier.setUpdateNotification(updateTarget, updateUrl);
    }

    private void adjustRegularNotification() {
        // The login notification is replaced by the report notification once login succeeds.
        notifier.cancelLoginNotification();
        notifier.setReportNotification();
    }
}
