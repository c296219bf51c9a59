/*
 * Deletes one session directory in two steps. It first deletes the files inside, but only when
 * none of them is a message packet. It then tries to delete the directory itself, which
 * File.delete can only do once the directory is empty. As a result, a directory that still holds
 * packets, along with its session info and attachments, stays on disk.
 */
package com.norvavo.android.session;

import com.norvavo.android.log.LibLog;

import java.io.File;

/**
 * Class that is responsible for deleting unused session directory
 */
class SessionCleanerWorker implements Runnable {

    File directory;

    SessionCleanerWorker(File directory) {
        this.directory = directory;
    }

    @Override
    public void run() {
        cleanSession();
    }

    void cleanSession() {
        LibLog.v(SessionCleaner.TAG, "Attempting to clean session " + directory.getName());
        deleteSessionFiles();
        // The delete call runs inside the log message, so the directory removal and the logging of
        // its boolean result happen together.
        LibLog.d(SessionCleaner.TAG, directory.getAbsolutePath() + " removed by cleaner with result: " + directory.delete());
    }

    void deleteSessionFiles() {
        // listFiles returns null when the path is not a directory or cannot be read; then nothing
        // is deleted here.
        File[] files = directory.listFiles();
        if (files != null) {
            // One packet file is enough to keep every file, because unsent messages must not be
            // lost.
            if (areMessagesPacketsAmong(files)) {
                LibLog.w(SessionCleaner.TAG, "Attempted to clean up non-empty session directory " + directory.getAbsolutePath());
            } else {
                for (File file : files) {
                    LibLog.w(SessionCleaner.TAG, "Deleting file " + file + " inside " + directory.getAbsolutePath() + " resulted with: " + file.delete());
                }
            }
        }
    }

    /**
     * This relies on the rule in Storage that only message packet files start with
     * MESSAGES_PREFIX.
     */
    boolean areMessagesPacketsAmong(File[] files) {
        for (File file : files) {
            if (file.getName().startsWith(Storage.MESSAGES_PREFIX)) {
                return true;
            }
        }
        return false;
    }
}
