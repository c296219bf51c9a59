/*
 * Abstracts the transport that sends a JSON body, with optional credentials, to a target path and
 * returns the parsed JSON reply, so `ApiAdapter` can be given a different implementation through
 * injection. `SIMPLE_NETWORK_INTERFACE` forwards each call unchanged to the static
 * `Network.sendRequest`.
 */
package com.norvavo.android.protocol;

import com.norvavo.android.util.Network;

import java.io.IOException;

import org.json.JSONObject;

public interface NetworkInterface {
    JSONObject sendRequest(String target, String body, String username, String password) throws IOException;

    NetworkInterface SIMPLE_NETWORK_INTERFACE = new NetworkInterface() {

        @Override
        public JSONObject sendRequest(String target, String body, String username, String password) throws IOException {
            return Network.sendRequest(target, body, username, password);
        }
    };
}
