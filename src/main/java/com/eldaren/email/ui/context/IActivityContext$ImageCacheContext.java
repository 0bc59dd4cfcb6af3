package com.eldaren.email.ui.context;

import com.eldaren.email.ui.cache.ImageFetcher;

/**
 * Host that supplies an ImageFetcher for loading images.
 */
public interface IActivityContext$ImageCacheContext {
    ImageFetcher getImageFetcher();
}
