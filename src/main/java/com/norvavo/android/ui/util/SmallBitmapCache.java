package com.norvavo.android.ui.util;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Keeps the most recently used bitmaps up to a size in bytes. A null key or bitmap is allowed: a
 * failed load is remembered as null, and nothing is stored under a null key.
 */
public class SmallBitmapCache {

    private static final Bitmap NONE = Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);

    private final LruCache<String, Bitmap> cache;

    public SmallBitmapCache(int maxBytes) {
        cache = new LruCache<String, Bitmap>(maxBytes) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };
    }

    public Bitmap get(String key) {
        if (key == null) {
            return null;
        }
        Bitmap bitmap = cache.get(key);
        return bitmap == NONE ? null : bitmap;
    }

    public void put(String key, Bitmap bitmap) {
        if (key != null) {
            cache.put(key, bitmap == null ? NONE : bitmap);
        }
    }

    public void evictAll() {
        cache.evictAll();
    }
}
