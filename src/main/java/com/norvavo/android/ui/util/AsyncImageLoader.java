/*
 * Serves bitmaps by URL. loadImage answers from the injected SmallBitmapCache on the calling
 * thread when it can. Otherwise it hands an ImageTask to a pool of three threads, which downloads
 * the image, caches it and posts the result back. cancel shuts the pool down and evicts the cache.
 */
package com.norvavo.android.ui.util;

import android.graphics.Bitmap;

import com.norvavo.android.Log;

import com.google.inject.Inject;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * Download and store an image from a URL into a small cache.
 */
public class AsyncImageLoader {
    private static final String TAG = AsyncImageLoader.class.getSimpleName();

    @Inject
    SmallBitmapCache cache;

    /**
     * Three worker threads cap how many downloads run at once; once cancel shuts the pool down, it
     * accepts no new tasks.
     */
    ExecutorService executor = Executors.newFixedThreadPool(3);

    /**
     * Cancel in-process image loads and clear the cache.
     */
    public void cancel() {
        executor.shutdownNow();
        cache.evictAll();
    }

    /**
     * An interface when loading images.
     */
    public static interface Callback {
        void onImageLoaded(Bitmap bitmap, String url);
    }

    public void loadImage(String url, Callback callback) {
        Bitmap image = cache.get(url);
        if (image != null) {
            callback.onImageLoaded(image, url);
        } else {
            loadImageAsync(url, callback);
        }
    }

    void loadImageAsync(String url, Callback callback) {
        try {
            executor.execute(new ImageTask(url, callback, cache));
        } catch (RejectedExecutionException e) {
            // execute throws this once cancel has shut the pool down, so the load is dropped and
            // the callback is never called.
            Log.w(TAG, "Executor was unable to complete a task.");
        }
    }
}
