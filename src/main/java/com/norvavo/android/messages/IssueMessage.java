package com.norvavo.android.messages;

import com.norvavo.android.common.Tree;
import com.norvavo.android.session.Attachment;
import com.norvavo.android.util.Protocol;
import com.norvavo.android.util.Strings;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Represents an issue, such as a problem or a piece of feedback. Includes support for attachments
 * and rating.
 */
public class IssueMessage extends Message {

    private int rating = 0;
    private String localIssueId;
    private List<Attachment> attachments;

    public IssueMessage(Protocol.MC.MessageType messageType) {
        super(messageType);
        this.attachments = new ArrayList<Attachment>();
        // Generated once per issue; it is only sent when attachments exist, so the server can
        // match uploaded files to this issue.
        this.localIssueId = Strings.randomString();
    }

    @Override
    public Protocol.MC.MessageGroup getGroup() {
        return Protocol.MC.MessageGroup.ISSUE;
    }

    /**
     * Add an attachment to the issue. At minimum, the screenshot is needed, and the overlay is
     * optional.
     * 
     * @param screenshot    Screenshot file.
     * @param overlay       Overlay file.
     */
    public void addAttachment(File screenshot, File overlay) {
        this.attachments.add(new Attachment(screenshot, overlay));
    }

    /**
     * The number of attachments.
     * 
     * @return attachment count
     */
    public int getAttachmentCount() {
        return this.attachments.size();
    }

    public List<Attachment> getAttachments() {
        // Read-only view; attachments can only be added through addAttachment.
        return Collections.unmodifiableList(this.attachments);
    }

    public int getRating() {
        return this.rating;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    @Override
    public Tree asDataTree() {
        Tree tree = super.asDataTree();
        // Issues without attachments omit both the count and the local id.
        if (getAttachmentCount() > 0) {
            tree.setValue("num_attachments", this.getAttachmentCount());
            tree.setValue("issue_id", this.localIssueId);
        }
        // A rating of zero or less means not rated and is left out of the data.
        if (this.getRating() > 0) {
            tree.setValue("rating", this.getRating());
        }
        return tree;
    }

    public String getLocalIssueId() {
        return this.localIssueId;
    }
}
