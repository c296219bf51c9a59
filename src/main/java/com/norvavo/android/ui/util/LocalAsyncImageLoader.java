/*
 * Loads image files from local paths into one ImageView on AsyncTask background threads.
 * loadScaled first checks the injected SmallBitmapCache by path. On a miss it decodes the file,
 * shrinks it to a configured screenshot size and caches only the shrunk copy. loadOriginal always
 * decodes the full file and bypasses the cache. Results are set on the view on the UI thread, and
 * the current LoadNotify is told whenever a non-null bitmap reaches the view.
 */
package com.norvavo.android.ui.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.norvavo.android.R;
import com.norvavo.android.inject.AppInjector;
import com.norvavo.android.log.LibLog;

import com.google.inject.Inject;

public class LocalAsyncImageLoader {
    Timer timer = new Timer();
    /**
     * No-op default so notify calls need no null check; the two-argument loadScaled replaces it
     * for that load and every later one.
     */
    LoadNotify loadNotify = new LoadNotify() {
        @Override
        public void loadNotify() {
            // No operation
        }
    };

    public interface LoadNotify {
        public void loadNotify();
    }

    @Inject
    SmallBitmapCache bitmapCache;

    ImageView iv;


    public LocalAsyncImageLoader(ImageView iv) {
        // Injection fills bitmapCache, which loadScaled reads before any load starts.
        AppInjector.injectMembers(this);
        this.iv = iv;
    }

    public void loadScaled(String bitmapPath) {

        Bitmap bitmap = bitmapCache.get(bitmapPath);
        if (bitmap == null) {
            new Loader(true).execute(bitmapPath);
        } else {
            iv.setImageBitmap(bitmap);
            loadNotify.loadNotify();
        }
    }

    public void loadOriginal(String bitmapPath) {
        new Loader(false).execute(bitmapPath);
    }

    public void loadScaled(String screenshotPath, LoadNotify loadNotify) {
        this.loadNotify = loadNotify;
        loadScaled(screenshotPath);
    }

    class Loader extends AsyncTask<String, Void, Bitmap> {
        private boolean scaled;

        public Loader(boolean scaled) {
            this.scaled = scaled;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            Bitmap bitmap = null;
            try {
                if (params[0] != null) {
                    timer.start();
                    bitmap = BitmapFactory.decodeFile(params[0]);
                    if (bitmap != null) {
                        if (!scaled) {
                            timer.stop("Big bitmap");
                        } else {
                            float sw;
                            float sh;
                            // The longer side is fitted to its configured dimension and the other
                            // side keeps the aspect ratio. For example, a 1000x500 file with a 200
                            // width dimension gives sh = 200 / 1000 * 500 = 100, so the result is
                            // 200x100. Square images take the height branch.
                            if (bitmap.getWidth() > bitmap.getHeight()) {
                                sw = iv.getContext().getResources().getDimension(R.dimen.applause_screenshot_width);
                                sh = sw / bitmap.getWidth() * bitmap.getHeight();
                            } else {
                                sh = iv.getContext().getResources().getDimension(R.dimen.applause_screenshot_height);
                                sw = sh / bitmap.getHeight() * bitmap.getWidth();
                            }
                            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, (int) sw, (int) sh, true);
                            // The full-size decode is freed as soon as the scaled copy exists,
                            // since only the scaled bitmap is returned.
                            bitmap.recycle();
                            bitmap = scaledBitmap;
                            timer.stop("Small bitmap");
                            if (scaled) {
                                bitmapCache.put(params[0], bitmap);
                            }
                        }
                    }
                }
            } catch (OutOfMemoryError error) {
                LibLog.i("LocalAsyncImageLoader", "Image to big to load " + params[0]);
                // Running out of memory while decoding or scaling falls back to the warning
                // drawable, which is non-null and so still triggers loadNotify.
                bitmap = BitmapFactory.decodeResource(iv.getResources(), R.drawable.applause_ic_warn);
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);

            // Runs on the UI thread; a null result clears the view's image.
            iv.setImageBitmap(bitmap);

            if (bitmap != null) {
                loadNotify.loadNotify();
            }
        }
    }
}
