/*
 * Singleton facade over the platform's IImageFetcher. The constructor asks
 * MobilePlatformFactoryLocator for the fetcher, so the mobile factory must be set before ImageApi
 * is first used. Only with() reloads a missing fetcher. After unload, destroy or release, calls to
 * load, update, pause, resume and remove throw NullPointerException until with() runs again.
 */
package com.tortalia.mobile.imageloader;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.objectflavor.VanilaObject;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.sync.dtos.FileDownloadDTO;

public class ImageApi extends VanilaObject {
    /**
     * The instance is created during class initialization, not on the first get().
     */
    private static ImageApi sImageApi = new ImageApi();
    private IImageFetcher mFetcher;

    public static ImageApi get() {
        return sImageApi;
    }

    private ImageApi() {
        loadFetcherInternal();
    }

    private void loadFetcherInternal() {
        // Keeps a fetcher that is already held and asks the factory only when none is held.
        if(mFetcher == null) {
            mFetcher = MobilePlatformFactoryLocator.getMobilePlatformFactory().getImageFetcher();
        }
    }

    public ImageFetcherConfig newConfig() {
        return new ImageFetcherConfig();
    }

    public ImageApi with(ImageFetcherConfig config) {
        loadFetcherInternal();
        mFetcher.loadWith(config);
        return this;
    }

    public ImageApi load(String url, Object imageView) {
        mFetcher.loadImage(imageView, url);
        return this;
    }

    public ImageApi load(FileDownloadDTO imageDownloadDTO) {
        mFetcher.loadImage(imageDownloadDTO);
        return this;
    }

    public ImageApi update(String url, byte[] imageByteArray) {
        mFetcher.updateImage(url, imageByteArray);
        return this;
    }

    public ImageApi pause() {
        mFetcher.setPauseLoading(true);
        return this;
    }

    public ImageApi resume() {
        mFetcher.setPauseLoading(false);
        return this;
    }

    public ImageApi unload() {
        mFetcher.unloadCache();
        mFetcher = null;
        return this;
    }

    public ImageApi destroy() {
        mFetcher.destroyCache();
        mFetcher = null;
        return this;
    }

    public ImageApi remove(IGenericList<String> images, String ttlForImage) {
        mFetcher.remove(images, ttlForImage);
        return this;
    }

    public ImageApi remove(String image, String ttlForImage) {
        // Wraps the single key in a list created by the platform factory so it can go through the
        // list-based remove.
        IGenericList<String> urls = MobilePlatformFactoryLocator.getMobilePlatformFactory().newList();
        urls.add(image);
        mFetcher.remove(urls, ttlForImage);
        return this;
    }

    /**
     * Drops the fetcher reference without unloading or destroying its cache.
     */
    public static void release() {
        sImageApi.mFetcher = null;
    }


}
