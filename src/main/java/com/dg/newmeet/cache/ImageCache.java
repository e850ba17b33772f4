/*
 * Keeps decoded bitmaps in memory under a size budget and evicts the least recently used ones
 * first.
 */
package com.dg.newmeet.cache;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Process-wide in-memory bitmap cache, keyed by source path, bounded by bitmap bytes.
 */
public class ImageCache {

    private static final ImageCache INSTANCE = new ImageCache();

    /**
     * The budget is a sixteenth of the maximum heap, counted in bytes through sizeOf. For example,
     * a 256 MB heap gives 16 MB of bitmaps.
     */
    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 16)) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    public static ImageCache getInstance() {
        return INSTANCE;
    }

    public Bitmap get(String key) {
        // Null keys are screened out here because LruCache throws on a null key.
        return key == null ? null : cache.get(key);
    }

    public void put(String key, Bitmap bitmap) {
        // A null key or bitmap is dropped silently rather than passed to LruCache, which rejects
        // nulls.
        if (key != null && bitmap != null) {
            cache.put(key, bitmap);
        }
    }
}
