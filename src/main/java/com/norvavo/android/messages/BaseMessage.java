package com.norvavo.android.messages;

import com.norvavo.android.common.Tree;
import com.norvavo.android.util.Common;
import com.norvavo.android.util.Protocol;

/**
 * Base class for all anonymous messages, used to encapsulate logs, issues, etc.
 */
public abstract class BaseMessage {
    /**
     * Captured once when the object is built, so a message created early and sent later keeps its
     * creation time unless setTimestamp overrides it.
     */
    private double timestamp = Common.getCurrentTimestamp();

    /**
     * Get the time message was created, in seconds since 1970.
     *
     * @return Message date
     */
    public double getTimestamp() {
        return this.timestamp;
    }

    /**
     * Set the time message was created.
     *
     * @param timestamp Time in seconds since 1970
     */
    public void setTimestamp(double timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Get the message group (type) as specified in Protocol.MC
     *
     * @return Message group
     */
    public abstract Protocol.MC.MessageGroup getGroup();

    /**
     * Get the current data of this message, used to produce a Tree.
     *
     * @return Data tree
     */
    public abstract Tree asDataTree();

    /**
     * Package the object as a tree that is ready to be sent to Applause.
     *
     * @return Message tree
     */
    public Tree asTree() {
        Tree result = new Tree();
        // The envelope is group, timestamp and data; subclasses only supply the data part through
        // asDataTree.
        result.setValue("group", this.getGroup().group);
        result.setValue("timestamp", this.timestamp);
        result.attachTree("data", this.asDataTree());
        return result;
    }
}
