/*
 * Maps identify status strings from the server to a client-side result. Server-side failures are
 * folded into OFFLINE, which isOK treats as usable.
 */
package com.norvavo.android.logic;

public enum IdentifyResult {
    OK,
    WRONG_APPLICATION,
    WRONG_MODE,
    WRONG_LIBRARY,
    OFFLINE;

    public boolean isOK() {
        // OFFLINE counts as OK, so the client keeps working when the server is unreachable or
        // fails.
        return this == OK || this == OFFLINE;
    }

    public static IdentifyResult fromString(String identifyResult) {
        // Unknown strings and null keep this default. For example, fromString(null) and
        // fromString("ok") both give OFFLINE, because matching is case-sensitive.
        IdentifyResult result = OFFLINE;
        if ("OK".equals(identifyResult)) {
            result = OK;
        } else if ("BAD_REQUEST".equals(identifyResult)) {
            result = OFFLINE;
        } else if ("BAD_APPLICATION".equals(identifyResult)) {
            result = WRONG_APPLICATION;
        } else if ("BAD_MODE".equals(identifyResult)) {
            result = WRONG_MODE;
        } else if ("BAD_LIBRARY".equals(identifyResult)) {
            result = WRONG_LIBRARY;
        } else if ("INTERNAL_ERROR".equals(identifyResult)) {
            result = OFFLINE;
        }
        return result;
    }
}
