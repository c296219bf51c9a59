/*
 * Wraps a caller-supplied condition tree as a message in the CONDITION group; the tree is stored
 * by reference and returned unchanged as the data part when the base class builds the full message
 * tree.
 */
package com.norvavo.android.messages;

import com.norvavo.android.common.Tree;
import com.norvavo.android.util.Protocol;

/**
 * Message that represents a debug condition.
 */
public class ConditionMessage extends BaseMessage {
    private Tree conditionTree;

    @Override
    public Protocol.MC.MessageGroup getGroup() {
        return Protocol.MC.MessageGroup.CONDITION;
    }

    /**
     * Create a new ConditionMessage.
     */
    public ConditionMessage(Tree conditionTree) {
        if (conditionTree == null) {
            throw new IllegalArgumentException("Condition tree must not be null");
        }
        this.conditionTree = conditionTree;
    }

    @Override
    public Tree asDataTree() {
        return this.conditionTree;
    }
}
