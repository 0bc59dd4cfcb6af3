/*
 * Gives each subclass activity one shared image fetcher with a memory cache, built in loadData and
 * handed out through getImageFetcher, which returns null until loadData has run.
 */
package com.eldaren.email.ui.context;

import com.eldaren.email.ui.base.BaseActivity;
import com.eldaren.email.ui.cache.ImageCache.ImageCacheParams;
import com.eldaren.email.ui.cache.ImageFetcher;

public abstract class ImageCacheActivity extends BaseActivity implements IActivityContext.ImageCacheContext{
    private ImageFetcher imageFetcher;

    @Override
    protected void loadData(){
        ImageCacheParams params = new ImageCacheParams();
        params.setMemCacheSizePercent(0.25f);
        // Subclasses can override initAppServices to supply a different fetcher; initCache and the
        // fade-in setting are then applied to whatever it returns.
        imageFetcher = initAppServices();
        imageFetcher.initCache(this, params);
        imageFetcher.setFadeIn(false);
    }

    protected ImageFetcher initAppServices(){
        return new ImageFetcher(this);
    }

    @Override
    public ImageFetcher getImageFetcher(){
        return imageFetcher;
    }

    @Override
    protected void onPause(){
        super.onPause();
        imageFetcher.setPauseWork(false);
    }

}
