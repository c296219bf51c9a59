/*
 * Queues the deletion of one session's directory under the app's files directory and returns at
 * once. SessionCleanerWorker does the deletion on a single low-priority background thread, so
 * queued deletions run one at a time, in the order clean was called.
 */
package com.norvavo.android.session;

import android.content.Context;
import android.text.TextUtils;

import com.norvavo.android.log.LibLog;

import com.google.inject.Inject;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * CLass that deletes session's local files
 */
public class SessionCleaner {

    /**
     * Also used by SessionCleanerWorker as its log tag, and by the thread factory as the worker
     * thread's name.
     */
    final static String TAG = SessionCleaner.class.getSimpleName();

    private final Context context;

    /**
     * Runs cleanup at minimum priority so file deletion yields to the app's other threads.
     */
    final ThreadFactory threadFactory = new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r);
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.setName(TAG);
            return thread;
        }
    };

    /**
     * A single-thread executor runs each queued worker to completion before starting the next.
     */
    ExecutorService executorService = Executors.newSingleThreadExecutor(threadFactory);

    @Inject
    public SessionCleaner(Context context) {
        this.context = context;
    }

    /**
     * Clean given session
     * @param sessionKey key of session to be cleaned
     */
    public void clean(String sessionKey) {

        // A null or empty key is ignored and nothing is queued.
        if (TextUtils.isEmpty(sessionKey)) {
            return;
        }

        // Builds the same path as Storage.getSessionsDir plus the key, so it targets the directory
        // that Storage created for that session.
        File sessionsDir = new File(context.getFilesDir(), Storage.SESSIONS_DIR);
        File directory = new File(sessionsDir, sessionKey);

        LibLog.v(TAG, "Enqueuing " + sessionKey + " for deletion");
        SessionCleanerWorker sessionDeleter = new SessionCleanerWorker(directory);
        // The caller gets no result; the outcome only appears in the worker's log lines.
        executorService.execute(sessionDeleter);
    }
}
