/*
 * Collects a report being composed (description, rating and screenshot items) and turns it into an
 * IssueMessage for either a problem or a feedback. It also holds a set of screenshot-done
 * callbacks that broadcast notifies once and then drops; clear resets everything, callbacks
 * included.
 */
package com.norvavo.android.messages;

import com.norvavo.android.instrumentations.ScreenshotDoneCallback;
import com.norvavo.android.util.Protocol;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The model that represents a report for Applause.
 */
public class Report {
    public static class ReportItem {
        public String screenshotPath;
        public String overlayPath;

        /**
         * Two items are equal when their screenshot paths match and the overlay path is ignored,
         * so remove drops the first item with the same screenshot even if its overlay differs.
         * Both equals and hashCode need a non-null screenshotPath.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ReportItem that = (ReportItem) o;

            if (!screenshotPath.equals(that.screenshotPath)) return false;

            return true;
        }

        @Override
        public int hashCode() {
            return screenshotPath.hashCode();
        }
    }

    public String description = "";
    public int rating;
    public List<ReportItem> reportItems = new ArrayList<ReportItem>();

    Set<ScreenshotDoneCallback> callbacks = new HashSet<ScreenshotDoneCallback>();

    public void add(ReportItem reportItem) {
        reportItems.add(reportItem);
    }

    public boolean remove(ReportItem reportItem) {
        return reportItems.remove(reportItem);
    }

    public void clear() {
        description = "";
        rating = 0;
        reportItems.clear();
        callbacks.clear();
    }

    public void register(ScreenshotDoneCallback doneCallback) {
        callbacks.add(doneCallback);
    }

    public void unregister(ScreenshotDoneCallback screenshotDoneCallback) {
        callbacks.remove(screenshotDoneCallback);
    }

    public void broadcast(String filePath) {
        for (ScreenshotDoneCallback doneCallback : callbacks) {
            doneCallback.refresh(filePath);
        }
        // each registered callback is notified only once
        callbacks.clear();
    }

    /**
     * Every item becomes an attachment in list order; an item with no overlay path gets a null
     * overlay file. The rating is not copied for problems.
     */
    public IssueMessage getIssueMessageForProblem() {
        IssueMessage problem = new IssueMessage(Protocol.MC.MessageType.PROBLEM);
        problem.setMessage(description);
        for (ReportItem reportItem : reportItems) {
            problem.addAttachment(
                    new File(reportItem.screenshotPath),
                    reportItem.overlayPath == null ? null : new File(reportItem.overlayPath));
        }
        return problem;
    }

    /**
     * When attachScreenshots is true, only the first item's screenshot is attached, without
     * overlay, and the list must hold at least one item or get(0) throws.
     */
    public IssueMessage getIssueMessageForFeedback(boolean attachScreenshots) {
        IssueMessage feedback = new IssueMessage(Protocol.MC.MessageType.FEEDBACK);
        feedback.setMessage(description);
        feedback.setRating(rating);

        if (attachScreenshots) {
            File screenshotFile = new File(reportItems.get(0).screenshotPath);
            feedback.addAttachment(screenshotFile, null);
        }

        return feedback;
    }
}
