/*
 * Declares the image loading backend that ImageApi drives: configure, load by target and URL or by
 * download DTO, replace cached bytes, pause, unload or destroy the cache, and remove keys. Every
 * method returns an IImageFetcher, so calls can be chained.
 */
package com.tortalia.mobile.imageloader;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.objectflavor.IVanilaObject;
import com.tortalia.mobile.sync.dtos.FileDownloadDTO;

public interface IImageFetcher extends IVanilaObject {

    IImageFetcher loadWith(ImageFetcherConfig config);

    IImageFetcher loadImage(Object target, String url);

    IImageFetcher loadImage(FileDownloadDTO imageDownloadDTO);

    IImageFetcher updateImage(String key, byte[] imageData);

    IImageFetcher setPauseLoading(boolean isPaused);

    IImageFetcher unloadCache();

    IImageFetcher destroyCache();

    IImageFetcher remove(IGenericList<String> cacheKeys, String actionCode);


}
