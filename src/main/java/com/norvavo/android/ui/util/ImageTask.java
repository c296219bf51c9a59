/*
 * Runs one URL download on a worker thread and posts the callback through a Handler, so it runs on
 * the thread that created the task. The content is fetched as a stream, decoded into a bitmap and
 * stored in the shared cache under the URL. On a download or decode failure, null is passed to the
 * cache and delivered to the callback.
 */
package com.norvavo.android.ui.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

class ImageTask implements Runnable {
    /**
     * new Handler() binds to the Looper of the constructing thread, so the task must be built on a
     * thread that has one, normally the thread calling loadImage.
     */
    Handler handler = new Handler();

    final String url;
    final AsyncImageLoader.Callback callback;
    final SmallBitmapCache cache;

    public ImageTask(String url, AsyncImageLoader.Callback callback, SmallBitmapCache cache) {
        this.url = url;
        this.callback = callback;
        this.cache = cache;
    }

    @Override
    public void run() {
        Bitmap image = downloadImageIntoCache(url);
        handler.post(createCallbackRunnable(image, url, callback));
    }

    Bitmap downloadImageIntoCache(String url) {
        Bitmap image = downloadImageFromUrl(url);
        cache.put(url, image);
        return image;
    }

    Bitmap downloadImageFromUrl(String url) {
        Bitmap bitmap = null;
        InputStream in;
        try {
            URL imageUrl = new URL(url);
            in = (InputStream) imageUrl.getContent();
            if (in != null) {
                bitmap = BitmapFactory.decodeStream(in);
                in.close();
            }
        } catch (MalformedURLException e) {
        } catch (IOException e) {
        }
        // Null when the URL is malformed, reading fails, no stream is returned or BitmapFactory
        // cannot decode the data.
        return bitmap;
    }

    static Runnable createCallbackRunnable(final Bitmap image,
                                           final String url,
                                           final AsyncImageLoader.Callback callback) {
        return new Runnable() {
            @Override
            public void run() {
                callback.onImageLoaded(image, url);
            }
        };
    }
}
