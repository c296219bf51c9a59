package com.norvavo.android.messages;

import com.norvavo.android.util.Protocol;

/**
 * Represents a crash message. No additional data.
 */
public class CrashMessage extends Message {

    public CrashMessage() {
        super(Protocol.MC.MessageType.CRASH);
    }

    @Override
    public Protocol.MC.MessageGroup getGroup() {
        return Protocol.MC.MessageGroup.ISSUE;
    }

    /**
     * Set the message and use the throwable to generate the description.
     *
     * @param ex Throwable that resulted
     */
    public void setMessage(Throwable ex) {
        // Only one level of cause is unwrapped; a wrapped exception is described by its direct
        // cause, an unwrapped one by itself.
        Throwable cause = (ex.getCause() == null) ? ex : ex.getCause();
        String description;
        if (cause instanceof AssertionError) {
            // No separator is added, so the text reads "Assertion Error" followed directly by the
            // assertion message.
            description = "Assertion Error" + cause.getMessage();
        } else {
            // Example: an IllegalStateException with message "x" gives
            // "java.lang.IllegalStateException -> x".
            description = cause.getClass().getName() + " -> " + cause.getMessage();
        }
        this.setMessage(description);
    }
}
