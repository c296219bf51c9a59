package com.norvavo.android.report;

/**
 * Starts a bug (problem) or feedback report.
 */
public interface ReportInterface {

    void reportBug();

    void reportFeedback();
}
