package com.eldaren.email.ui.cache;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.support.v4.app.FragmentManager;
import android.util.LruCache;

import com.eldaren.email.log.LogUtils;
import com.eldaren.email.utils.android.UIEnvironmentUtils;
import com.eldaren.email.ui.base.BaseFragment;

/**
 * This class holds our bitmap memory cache.
 */
public class ImageCache {
    /**
     * The memory cache stays null when params disable it; every operation then becomes a no-op or
     * a miss.
     */
    private ImageCacheParams params;
    private LruCache<String, BitmapDrawable> memoryCache;

    /**
     * Creating a new ImageCache object using the specified parameters.
     * 
     * @param params The cache parameters to use to initialize the cache
     */
    private ImageCache(ImageCacheParams params) {
        initCache(params);
    }

    /**
     * Return an {@link com.eldaren.email.ui.cache.ImageCache} object associated
     * with a particular fragment manager. The
     * {@link RetainFragment} is
     * retained over configuration changes so the object should be available.
     * 
     * @param fragmentManager The parent's FragmentManager.
     * @param cacheParams The cache parameters to use if the ImageCache needs
     *            instantiation.
     * @return An existing retained ImageCache object or a new one if one did
     *         not exist
     */
    public static ImageCache getInstance(FragmentManager fragmentManager, ImageCacheParams cacheParams) {
        // Search for, or create an instance of the non-UI RetainFragment
        final RetainFragment mRetainFragment = getRetainFragment(fragmentManager);

        // See if we already have an ImageCache stored in RetainFragment
        ImageCache imageCache = (ImageCache) mRetainFragment.getCachedObject();

        // No existing ImageCache, create one and store it in RetainFragment
        if (imageCache == null) {
            // cacheParams is used only here; when a cache already exists for this manager, the
            // argument is ignored.
            imageCache = new ImageCache(cacheParams);
            mRetainFragment.setCachedObject(imageCache);
        }

        // Every call with the same fragment manager returns the same cache while its
        // RetainFragment holds it.
        return imageCache;
    }

    /**
     * Initialize the cache, providing all parameters.
     * 
     * @param params The cache parameters to initialize the cache
     */
    private void initCache(ImageCacheParams params) {
        this.params = params;
        // Set up memory cache
        if (this.params.memCacheEnabled) {
            if (!LogUtils.debugDisabled) {
                LogUtils.debug("ImageCache", "Memory cache created (size = " + this.params.memCacheSize + ")");
            }

            // Capacity is in kilobytes because sizeOf reports kilobytes.
            memoryCache = new LruCache<String, BitmapDrawable>(this.params.memCacheSize) {
                @Override
                protected void entryRemoved(boolean evicted, String key, BitmapDrawable oldValue, BitmapDrawable newValue) {
                    // LruCache calls this on eviction, explicit removal and replacement alike, so
                    // clearCache and re-puts also recycle hidden bitmaps.
                    recycleEvicted(evicted, key, oldValue, newValue);
                }

                @Override
                protected int sizeOf(String key, BitmapDrawable value) {
                    return measureBitmap(key, value);
                }

                protected void recycleEvicted(boolean evicted, String key, BitmapDrawable oldValue, BitmapDrawable newValue) {
                    // Recycle the removed bitmap unless its drawable is still visible
                    if (oldValue != null && !oldValue.isVisible()) {
                        // A drawable that is still visible keeps its bitmap, so a view showing it
                        // never draws a recycled bitmap.
                        final Bitmap bitmap = oldValue.getBitmap();
                        if (bitmap != null && !bitmap.isRecycled()) {
                            bitmap.recycle();
                        }
                    }
                }

                protected int measureBitmap(String key, BitmapDrawable drawable) {
                    // The cache size will be measured in kilobytes rather than
                    // number of items.
                    int bitmapSize = getBitmapSize(drawable) / 1024;
                    // Each entry costs at least 1 KB: a 100x100 bitmap at 4 bytes per pixel is
                    // 40000 bytes, or 39 KB, and anything under 1024 bytes counts as 1.
                    return bitmapSize == 0 ? 1 : bitmapSize;
                }
            };
        }
    }

    /**
     * Adds a bitmap to the memory cache.
     * 
     * @param data Unique identifier for the bitmap to store
     * @param value The bitmap drawable to store
     */
    public void putBitmap(String data, BitmapDrawable value) {
        // LruCache rejects null keys and values, so those puts are dropped here.
        if (data == null || value == null) {
            return;
        }

        // Add to memory cache
        if (memoryCache != null) {
            memoryCache.put(data, value);
        }

    }

    /**
     * Get from memory cache.
     * 
     * @param data Unique identifier for which item to get
     * @return The bitmap drawable if found in cache, null otherwise
     */
    public BitmapDrawable getBitmap(String data) {
        if (memoryCache != null) {
            return memoryCache.get(data);
        }

        return null;
    }

    /**
     * Clear the memory cache.
     */
    public void clearCache() {
        if (memoryCache != null) {
            // Hidden bitmaps are recycled as they leave, through entryRemoved.
            memoryCache.evictAll();
            if (!LogUtils.debugDisabled) {
                LogUtils.debug("ImageCache", "Memory cache cleared");
            }
        }

    }

    /**
     * Locate an existing instance of this Fragment or if not found, create and
     * add it using FragmentManager.
     * 
     * @param fm The FragmentManager manager to use.
     * @return The existing instance of the Fragment or the new instance if just
     *         created.
     */
    private static RetainFragment getRetainFragment(FragmentManager fm) {
        // A RetainFragment is made only when none comes back for the "ImageCache" tag; the same
        // tag is used when handing it to the manager.
        RetainFragment fragment = (RetainFragment) fm.findFragmentByTag("ImageCache");
        if (fragment == null) {
            fragment = new RetainFragment();
            fm.beginTransaction().add(fragment, "ImageCache").commitAllowingStateLoss();
        }

        return fragment;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static int getBitmapSize(BitmapDrawable d) {
        Bitmap bitmap = d.getBitmap();
        // From KitKat on, the allocation size is used, which can exceed the byte count when a
        // bitmap sits in a larger reused buffer.
        if (UIEnvironmentUtils.supportsKitKat()) {
            return bitmap.getAllocationByteCount();
        }
        return bitmap.getByteCount();
    }

    /**
     * A holder class that contains cache parameters.
     */
    public static class ImageCacheParams {
        /**
         * Sizes are in kilobytes; the default is 5120 KB, i.e. 5 MB.
         */
        public int memCacheSize = 1024 * 5;

        public boolean memCacheEnabled = true;

        public void setMemCacheSizePercent(float percent) {
            // The accepted range is 0.01 to 0.8 inclusive.
            if (percent < 0.01f || percent > 0.8f) {
                throw new IllegalArgumentException(
                        "setMemCacheSizePercent - percent must be "
                                + "between 0.01 and 0.8 (inclusive)");
            }
            // 除以1024，单位是kb
            memCacheSize = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
            // Capped at 51200 KB: 0.1 of a 256 MB heap gives 26214 KB, but 0.3 would give 78643 and is
            // cut to 51200.
            if (memCacheSize > 50 * 1024) {
                memCacheSize = 50 * 1024;
            }
        }
    }

    /**
     * Holds one untyped object for its fragment manager; ImageCache casts it back on retrieval.
     */
    public static class RetainFragment extends BaseFragment {
        private Object cachedObject;

        /**
         * Store a ImageCache object.
         *
         * @param object The ImageCache or similar object to store
         */
        public void setCachedObject(Object object) {
            this.cachedObject = object;
        }

        /**
         * Get the stored ImageCache object.
         *
         * @return the ImageCache or similar object previously stored
         */
        public Object getCachedObject() {
            return cachedObject;
        }

        @Override
        public boolean isPendingHidden() {
            return true;
        }
    }
}
