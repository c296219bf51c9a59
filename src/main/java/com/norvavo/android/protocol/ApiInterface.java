/*
 * Declares the two device calls and the shared log tag `API` used by the adapter and the fallback
 * implementation. `NO_INTERNET_INTERFACE` is an implementation that never makes a request: each
 * call logs which target could not run and the missing-permission message, then throws
 * `ApiException`. `ApiException` extends `IOException`, so code that catches `IOException` also
 * catches it.
 */
package com.norvavo.android.protocol;

import com.norvavo.android.log.LibLog;
import com.norvavo.android.protocol.identify.IdentifyRequest;
import com.norvavo.android.protocol.identify.IdentifyResponse;
import com.norvavo.android.protocol.login.LoginRequest;
import com.norvavo.android.protocol.login.LoginResponse;

import java.io.IOException;

public interface ApiInterface {
    static String API = "APPLAUSE_API";

    IdentifyResponse identify(IdentifyRequest identifyRequest) throws ApiException;

    LoginResponse login(LoginRequest loginRequest, String username, String password) throws ApiException;

    ApiInterface NO_INTERNET_INTERFACE = new ApiInterface() {

        static final String NO_INTERNET_MESSAGE = "Missing android.permission.INTERNET permission";

        @Override
        public IdentifyResponse identify(IdentifyRequest identifyRequest) throws ApiException {
            LibLog.i(API, "Can't run target: device/identify");
            LibLog.i(API, NO_INTERNET_MESSAGE);
            throw new ApiException(NO_INTERNET_MESSAGE);
        }

        @Override
        public LoginResponse login(LoginRequest loginRequest, String username, String password)
                throws ApiException {
            LibLog.i(API, "Can't run target: device/login");
            LibLog.i(API, NO_INTERNET_MESSAGE);
            throw new ApiException(NO_INTERNET_MESSAGE);
        }
    };

    /**
     * Has two constructors: one wraps a transport exception as its cause, and one carries only a
     * message, as the no-internet fallback uses.
     */
    class ApiException extends IOException {
        public ApiException(Exception ex) {
            super(ex);
        }

        public ApiException(String detailMessage) {
            super(detailMessage);
        }
    }
}
