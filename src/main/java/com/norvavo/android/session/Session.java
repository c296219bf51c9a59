package com.norvavo.android.session;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.norvavo.android.auth.AuthStorage;
import com.norvavo.android.common.AppInfo;
import com.norvavo.android.common.SessionInfo;
import com.norvavo.android.conditions.Condition;
import com.norvavo.android.inject.AppInjector;
import com.norvavo.android.log.LibLog;
import com.norvavo.android.logic.AbstractClient;
import com.norvavo.android.messages.BaseMessage;
import com.norvavo.android.messages.CrashMessage;
import com.norvavo.android.messages.IssueMessage;
import com.norvavo.android.protocol.ApiInterface;
import com.norvavo.android.protocol.login.LoginRequest;
import com.norvavo.android.protocol.login.LoginResponse;
import com.norvavo.android.protocol.model.Bootstrap;
import com.norvavo.android.protocol.model.Permission;
import com.norvavo.android.protocol.model.Version;
import com.norvavo.android.session.packet.Packet;
import com.norvavo.android.session.packet.PacketUploader;
import com.norvavo.android.util.Common;
import com.norvavo.android.util.Protocol;
import com.norvavo.android.util.Strings;

import com.google.inject.Inject;

import java.util.List;

public class Session {

    public static final String SESSION_LOCAL_PREFIX = "$local$";
    /**
     * The account every anonymous login uses; its credentials are never stored.
     */
    public static final String ANONYMOUS_USER = "anonymous@feedback-sdk.example";

    public static final String TAG = Session.class.getSimpleName();

    @Inject
    AppInfo appInfo;

    @Inject
    AuthStorage authStorage;

    @Inject
    Version version;

    Context context;

    PacketUploader packets;

	long lastPostTime = System.currentTimeMillis();


    Storage storage = null;

    private SessionInfo sessionInfo;

    private boolean offlineMode = true;


    private Session(Context ctx) {
        this.context = ctx;
        this.packets = new PacketUploader(new PacketSender(this));
        AppInjector.injectMembers(this);
    }

    /**
     * Creates a new offline Session object with a local session key.
     */
    public static Session fromApi(Context context) {
        Session s = new Session(context);
        s.setOfflineMode(true);
        s.sessionInfo = new SessionInfo(
                Condition.getFullCondition(context).toMinifiedJSON(),
                Session.generateLocalSessionKey(),
                Bootstrap.getDefault(),
                TestCycle.getDefault());
        // Storage is created after sessionInfo is set because it names its directory after the
        // session key and writes the info file there.
        s.storage = Storage.fromApi(context, s.sessionInfo);
        return s;
    }

    /**
     * Creates a new Session object based on existing storage.
     * @param sessionKey session key
     */
    public static Session fromDisk(Context context, String sessionKey) {
        Session s = new Session(context);
        if (sessionKey == null) {
            throw new IllegalArgumentException("Invalid session key.");
        }
        s.storage = Storage.fromDisk(context, sessionKey);
        s.sessionInfo = s.storage.readSessionInfoFromDisk();
        // The key passed in overrides whatever key the stored info file holds, so the in-memory
        // info always matches the directory name.
        s.sessionInfo.setSessionKey(sessionKey);
        return s;
    }

    /**
     * Query whether this Session object is initialized.
     */
    public boolean isInitialized() {
        // Throws NullPointerException if sessionInfo was never set.
        return (sessionInfo.getSessionKey() != null);
    }

    /**
     * Query whether we do log session.
     * @return true if we do log session, false otherwise
     */
    public boolean canLog() {
        // Logging is allowed for every permission except DONT_LOG, so a bootstrap without an
        // explicit permission still logs.
        return sessionInfo.getBootstrap().permission != Permission.DONT_LOG;
    }

    public Storage getStorage() {
        return storage;
    }
    /**
     * Generates a (hopefully) unique local session key.
     */
    private static String generateLocalSessionKey() {
        return SESSION_LOCAL_PREFIX + Strings.randomString();
    }

    /**
     * Puts new message to this Session. This automatically
     *  * takes of storage management (and rotation)
     *  * attachment management
     *  * eventual message transmission
     * @param msg The message you want to send.
     * @return true if the message was successfully queued for transmission. This does not mean
     * the message has already been sent out - queuing for transmission may mean storing the message
     * locally for now and queuing the associated packet only.
     */
    public synchronized boolean putMessage(BaseMessage msg) {
        boolean ret = false;
        // When logging is not permitted the message is dropped silently and false is returned,
        // before any of the checks below run.
        if (canLog()) {

            if (sessionInfo.getSessionKey() == null) throw new IllegalStateException("Session not yet initialized.");
            if (storage == null) throw new IllegalStateException("Storage not available.");
            if (msg == null) throw new IllegalArgumentException("Message cannot be null");

            // Store the message
            Protocol.MC.MessageGroup mg = msg.getGroup();
            // Non-null only when a packet was closed, either because the message would overflow it
            // or because the flush rule below fired.
            Packet pk;
            String msgJSON;
            if (msg instanceof IssueMessage) {
                IssueMessage im = (IssueMessage)msg;
                msgJSON = im.asTree().toMinifiedJSON();
                pk = storage.storeMessage(
                        im.getLocalIssueId(),
                        msgJSON,
                        im.getAttachments());
            } else {
                msgJSON = msg.asTree().toMinifiedJSON();
                pk = storage.storeMessage(msgJSON);
            }
            LibLog.v(TAG, "Stored message: " + msgJSON);

			long time = System.currentTimeMillis();
			boolean isIssue = (mg == Protocol.MC.MessageGroup.ISSUE);
			boolean isTimeForUpload = false;
			// Seconds; checked against milliseconds, so the threshold is 60000 ms since the last
			// forced flush.
			long transmissionInterval = 60;

			if ((time - lastPostTime) >= (1000 * transmissionInterval)) {
				isTimeForUpload = true;
			}

			// Close the current packet early for issues or when the upload interval has passed
			if (pk == null && (isIssue || isTimeForUpload)) {
				LibLog.v(TAG, "Issue or more than " + transmissionInterval + " secs since last upload");
				pk = storage.nextPacket();
				lastPostTime = time;
			}

            if (pk != null) {
                // Inform client API about the packet
                if (!(msg instanceof CrashMessage) && !isOfflineMode()) {
                    packets.put(pk);
                }
            }
            ret = true;
        }
        return ret;
    }

    /**
     * Merges the current and stored session settings on a background thread, then attempts the
     * online switch without blocking the caller.
     */
    public void tryToStartInOnlineMode(final AbstractClient client){
        // start a background login to decide whether we do offline, and with what settings
        Thread switchOnlineThread = new Thread() {
            @Override
            public void run() {

                // load relevant properties from this session's memory and its own stored info
                SessionInfo storedInfo = Session.this.storage.readSessionInfoFromDisk();
                TestCycle[] testCycles = new TestCycle[]{ sessionInfo.getTestCycle(), storedInfo.getTestCycle() };
                // Common.pick chooses between the in-memory value (first) and the stored one
                // (second) for each field.
                TestCycle tc = Common.pick(testCycles);

                String[] initialConditions = new String[]{sessionInfo.getInitialCondition(), storedInfo.getInitialCondition()};
                String initialCondition = Common.pick(initialConditions);

                Bootstrap[] bootstrapOptions = new Bootstrap[]{sessionInfo.getBootstrap(), storedInfo.getBootstrap()};
                Bootstrap bootstrap = Common.pick(bootstrapOptions);

                // The stored session key is kept, so the storage directory is not renamed by this
                // update unless the keys differ.
                SessionInfo si = new SessionInfo(initialCondition, storedInfo.getSessionKey(), bootstrap, tc);
                Session.this.storage.updateSessionInfo(si);

                Session.this.switchToOnlineMode();
            }
        };
        switchOnlineThread.setName("ApplauseLogin (" + getSessionInfo().getSessionKey() + ")");
        switchOnlineThread.start();
    }

    /**
     * Clears saved credentials first, so a failed login leaves none behind; only OK stores new
     * ones.
     */
    public LoginResponse login(AbstractClient client, String username, String password) {
        String condition = Condition.getFullCondition(this.context).toMinifiedJSON();
        AuthStorage as = AppInjector.getInstance(AuthStorage.class);
        as.clean();

        LoginResponse response;
        try {
            LoginRequest loginRequest = AppInjector.getInstance(LoginRequest.class);
            loginRequest.setInitialCondition(condition);
            ApiInterface api = AppInjector.getInstance(ApiInterface.class);
            response = api.login(loginRequest, username, password);

            if (response.status == LoginResponse.Status.INTERNAL_ERROR) {
                setOfflineMode(true);
            }
            if (response.status == LoginResponse.Status.BAD_ENVIRONMENT) {
                // The login runs on a worker thread without a Looper, so the toast is shown from the
                // main thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast
                                .makeText(
                                        context,
                                        "Your device has not been recognized. Consult https://sdk.norvavo.com/ for more information.",
                                        Toast.LENGTH_SHORT).show();
                    }
                });
            }
            if (response.status == LoginResponse.Status.OK) {
                // The anonymous account's credentials are never saved, so a later automatic login
                // falls back to anonymous through BAD_CREDENTIALS.
                if (!ANONYMOUS_USER.equals(username)) {
                    AppInjector.getInstance(AuthStorage.class).setAuth(username,
                            password);
                }
                processOkResponse(condition, response);
                switchToOnlineMode();
                client.finalizeLogin(response.testCycles);
            } else {
                // Any status other than OK ends the client and deletes every queued packet in this
                // session.
                client.finish();
                storage.discardPackets();
            }
        }
        catch (ApiInterface.ApiException ae){
            // On a transport failure the session takes the default response's key, which may
            // differ from the on-disk directory name.
            setOfflineMode(true);
            response = LoginResponse.getDefault();
            getSessionInfo().setSessionKey(response.sessionKey);
        }
        return response;
    }

    /**
     * A login is attempted only for missing or local keys; a server-issued key goes straight to
     * online mode.
     */
    public synchronized void switchToOnlineMode() {
        LibLog.v(TAG, "Switching to ONLINE mode");
        String sessionKey = getSessionInfo().getSessionKey();
        if ((sessionKey == null) || (sessionKey.startsWith(SESSION_LOCAL_PREFIX))) {
            if (storage != null) {
                LoginRequest loginRequest = AppInjector
                        .getInstance(LoginRequest.class);
                String condition = getSessionInfo().getInitialCondition();
                loginRequest.setInitialCondition(condition);

                try {
                    ApiInterface api = AppInjector.getInstance(ApiInterface.class);
                    LoginResponse response = api.login(loginRequest,
                            authStorage.getUsername(), authStorage.getPassword());
                    if (response.status == LoginResponse.Status.OK) {
                        processOkResponse(condition, response);
                    }
                    // Rejected saved credentials get one retry with the anonymous account and an
                    // empty password.
                    if (response.status == LoginResponse.Status.BAD_CREDENTIALS) {
                        response = AppInjector.getInstance(ApiInterface.class).login(loginRequest,
                                ANONYMOUS_USER, "");
                        if (response.status == LoginResponse.Status.OK) {
                            processOkResponse(condition, response);
                        }
                    }
                } catch (ApiInterface.ApiException e) {
                    // A failed API call keeps offline mode, so no leftover packets are queued below
                    // without a server session.
                    offlineMode = true;
                }

            }
        } else {
            offlineMode = false;
        }

        // No point in preparing packets if we are not allowed to send
        if (!isOfflineMode() && canLog()) {
            // Ensure all leftover messages in last packet are sent out
            List<Packet> leftoverPackets = storage.getPackets();
            for (Packet p : leftoverPackets) {
                packets.put(p);
            }
        }
    }

    private void processOkResponse(String condition, LoginResponse lr){
        // Only the flag change is synchronized; sessionInfo and storage are updated outside the
        // lock.
        synchronized (this){
            setOfflineMode(false);
        }
        // Update the state and switch to online mode
        sessionInfo = new SessionInfo(condition, lr.sessionKey,
                lr.bootstrap, getSessionInfo().getTestCycle());
        // Renames the storage directory to the new server key and rewrites the info file there.
        storage.updateSessionInfo(sessionInfo);
    }

    public SessionInfo getSessionInfo() {
        return sessionInfo;
    }

    public boolean isOfflineMode() {
        return offlineMode;
    }

    public void setOfflineMode(boolean offlineMode) {
        this.offlineMode = offlineMode;
    }
}
