/*
 * Gives an activity an attachment bitmap worker that is built and set up in loadData and handed
 * out through getImageCache.
 */
package com.eldaren.email.ui.message;

import com.eldaren.email.ui.base.BaseActivity;
import com.eldaren.email.ui.cache.AttachmentBitmapWorker;
import com.eldaren.email.ui.cache.ImageCache;

public abstract class ImageCacheActivity extends BaseActivity implements ActivityContexts.ImageCacheContext{
    private AttachmentBitmapWorker imageCache;

    @Override
    protected void loadData() {
        // The memory cache is sized at 0.25, and fade-in is turned off only after initCache.
        ImageCache.ImageCacheParams builder = new ImageCache.ImageCacheParams();
        builder.setMemCacheSizePercent(0.25f);

        // Subclasses can supply their own worker by overriding createImageCache. getImageCache
        // returns null until this runs, and onPause needs it to have run.
        imageCache = createImageCache();
        imageCache.initCache(this, builder);
        imageCache.setFadeIn(false);
    }

    protected AttachmentBitmapWorker createImageCache() {
        return new AttachmentBitmapWorker(this);
    }

    @Override
    public AttachmentBitmapWorker getImageCache(){
        return imageCache;
    }

    @Override
    protected void onPause(){
        super.onPause();
        imageCache.setPauseWork(false);
    }

}
