package com.norvavo.android.protocol;

import java.io.IOException;

/**
 * A request body sent to the server.
 */
public interface Request {

    String toJson() throws IOException;
}
