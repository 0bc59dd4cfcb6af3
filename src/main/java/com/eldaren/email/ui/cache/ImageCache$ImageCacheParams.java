package com.eldaren.email.ui.cache;

/**
 * A holder class that contains cache parameters.
 */
public class ImageCache$ImageCacheParams {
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
