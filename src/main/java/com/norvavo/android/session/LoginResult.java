package com.norvavo.android.session;

public enum LoginResult {
    /**
     * The device was authenticated.
     */
    OK,

    /**
     * The device is not whitelised.
     */
    CANT_LOG,

    /**
     * The application is not running on a registered device
     * or the device is disabled.
     */
    CANT_RUN,

    /**
     * Cannot authenticate using the provided credentials.
     */
    BAD_CREDENTIALS,

    /**
     * The device is registered for a different application.
     */
    BAD_APPLICATION,

    /**
     * Too many devices are registered to this user
     */
    TOO_MANY_DEVICES,

    /**
     * The application is not in the active state.
     */
    APPLICATION_INACTIVE,

    /**
     * Login failed because of a missing network connection.
     */
    OFFLINE;

    public boolean isOK() {
        // OFFLINE counts as OK, so a login with no network is treated like a successful one.
        return this == OK || this == OFFLINE;
    }

    public boolean isRestricted() {
        return this == CANT_LOG || this == CANT_RUN;
    }

    public boolean isFailure() {
        // Everything not OK, not OFFLINE and not restricted counts as a failure.
        return !isOK() && !isRestricted();
    }
}
