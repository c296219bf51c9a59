package com.norvavo.android.messages;

import com.norvavo.android.common.DebugInfo;
import com.norvavo.android.common.Tree;
import com.norvavo.android.util.Protocol;

/**
 * A message with a type, a text and optional debug information.
 */
public abstract class Message extends BaseMessage {

    private final Protocol.MC.MessageType type;
    private String message;
    private DebugInfo debugInfo;

    public Message(Protocol.MC.MessageType type) {
        this.type = type;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setDebugInfo(DebugInfo debugInfo) {
        this.debugInfo = debugInfo;
    }

    @Override
    public Tree asDataTree() {
        Tree data = new Tree();
        // The enum's own name is the wire value.
        data.setValue(Protocol.MC.TYPE, type.name());
        data.setValue(Protocol.MC.MESSAGE, message);
        if (debugInfo != null) {
            data.attachTree(Protocol.MC.DEBUG_INFO, debugInfo.toTree());
        }
        return data;
    }
}
