package com.norvavo.android.messages;

import com.norvavo.android.common.Tree;
import com.norvavo.android.util.Protocol;

/**
 * Represents a log message. Includes support for tag and level.
 */
public class LogMessage extends Message {
    private String tag;
    private Protocol.MC.LogLevel level;

    @Override
    public Protocol.MC.MessageGroup getGroup() {
        return Protocol.MC.MessageGroup.LOG;
    }

    /**
     * Get the tag associated with the log message.
     *
     * @return Log tag
     */
    public String getTag() {
        return tag;
    }

    /**
     * Set the tag associated with the log message.
     *
     * @param tag Log tag
     */
    public void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * Get the level associated with the log message.
     *
     * @return Log Level
     */
    public Protocol.MC.LogLevel getLevel() {
        return this.level;
    }

    /**
     * Create a new Log Message.
     */
    public LogMessage() {
        super(Protocol.MC.MessageType.DEBUG);
    }

    /**
     * Sets the level based on the parameter passed in.
     * 
     * @param levelName    String version of type.
     */
    public void setLevel(String levelName) {
        this.level = Protocol.MC.LogLevel.fromString(levelName);
    }

    @Override
    public Tree asDataTree() {
        Tree data = super.asDataTree();
        data.setValue("tag", this.tag);
        // Throws if setLevel was never called or fromString yielded null, since level is read
        // without a check.
        data.setValue("level", level.level);
        return data;
    }
}
