/*
 * Turns each typed API call into a JSON request, sends it to a target path through the injected
 * transport, and parses the JSON reply into a typed response. Both `identify` and `login` go
 * through `doRequestWithLogs`, which serializes the request, optionally logs the body, the reply
 * and any failure, and wraps an `IOException` in `ApiException`. Logging is governed by the static
 * `LOG_API` flag, which is shared by all instances. `networkInterface` must be injected before any
 * call.
 */
package com.norvavo.android.protocol;

import android.util.Log;

import com.norvavo.android.log.LibLog;
import com.norvavo.android.protocol.identify.IdentifyRequest;
import com.norvavo.android.protocol.identify.IdentifyResponse;
import com.norvavo.android.protocol.login.LoginRequest;
import com.norvavo.android.protocol.login.LoginResponse;

import com.google.inject.Inject;

import java.io.IOException;

import org.json.JSONObject;

public class ApiAdapter implements ApiInterface {

    /**
     * Static and not final, so it can be switched at runtime for every adapter at once; while
     * false, all three log methods do nothing.
     */
    static boolean LOG_API = false;

    @Inject
    NetworkInterface networkInterface;

    @Override
    public IdentifyResponse identify(IdentifyRequest identifyRequest) throws ApiException {
        JSONObject response = doRequestWithLogs("device/identify", identifyRequest, null, null);
        return IdentifyResponse.fromJson(response);
    }

    @Override
    public LoginResponse login(LoginRequest loginRequest, String username, String password)
            throws ApiException {
        JSONObject response = doRequestWithLogs("device/login", loginRequest, username, password);
        return LoginResponse.fromJson(response);
    }

    /**
     * `username` and `password` are passed as given; `identify` sends null for both. The reply is
     * logged through `String.valueOf`, so a null reply logs as "null" rather than throwing, and is
     * still handed to the caller's parser.
     */
    JSONObject doRequestWithLogs(String target, Request request, String username, String password) throws ApiException {
        try {
            String body = request.toJson();
            logRequest(target, body);
            JSONObject response = networkInterface.sendRequest(target, body, username, password);
            logResponse(target, String.valueOf(response));
            return response;
        } catch (IOException e) {
            logError(target, e);
            throw new ApiException(e);
        }
    }

    void logRequest(String target, String body) {
        if (LOG_API) {
            LibLog.i(API, "Request to: " + target);
            LibLog.i(API, "With body:");
            LibLog.i(API, body);
        }
    }

    void logResponse(String target, String response) {
        if (LOG_API) {
            LibLog.i(API, "Return from: " + target);
            LibLog.i(API, "With response:");
            LibLog.i(API, response);
        }
    }

    void logError(String target, Exception ex) {
        if (LOG_API) {
            LibLog.i(API, "Exception from: " + target);
            LibLog.i(API, Log.getStackTraceString(ex));
        }
    }
}
