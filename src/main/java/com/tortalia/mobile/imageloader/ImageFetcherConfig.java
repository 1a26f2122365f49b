/*
 * Mutable settings that ImageApi.with passes to IImageFetcher.loadWith: a native context, cache
 * directory, placeholder resource id, image size and fetch policy. The fields are public, and each
 * fluent setter assigns one field and returns this, so calls chain. ImageApi.newConfig returns a
 * fresh instance.
 */
package com.tortalia.mobile.imageloader;

import com.tortalia.core.objectflavor.VanilaObject;

public class ImageFetcherConfig extends VanilaObject {

    public static final int FETCH_POLICY_CACHE = 0;
    public static final int FETCH_POLICY_NETWORK = 1;
    public static final int FETCH_POLICY_CACHE_OR_NETWORK = 2;


    public Object nativeContext;
    public String cacheDirectory;
    public int placeHolderResId;
    public int imageSize;

    /**
     * One of FETCH_POLICY_CACHE, FETCH_POLICY_NETWORK or FETCH_POLICY_CACHE_OR_NETWORK
     */
    public int fetchPolicy = FETCH_POLICY_CACHE_OR_NETWORK;

    /**
     * Leaves fetchPolicy at FETCH_POLICY_CACHE_OR_NETWORK and the other fields at null or 0.
     */
    public ImageFetcherConfig() {

    }

    /**
     * Sets every field; the fetchPolicy argument replaces the default and is not checked against
     * the three constants.
     */
    public ImageFetcherConfig(Object nativeContext, String cacheDirectory,
                              int placeHolderResId, int imageSize, int fetchPolicy) {
        this.nativeContext = nativeContext;
        this.cacheDirectory = cacheDirectory;
        this.placeHolderResId = placeHolderResId;
        this.fetchPolicy = fetchPolicy;
        this.imageSize = imageSize;
    }

    public ImageFetcherConfig placeHolder(int placeHolderId) {
        this.placeHolderResId = placeHolderId;
        return this;
    }

    public ImageFetcherConfig cacheDirectory(String cacheDirectory) {
        this.cacheDirectory = cacheDirectory;
        return this;
    }

    public ImageFetcherConfig fetchPolicy(int fetchPolicy) {
        this.fetchPolicy = fetchPolicy;
        return this;
    }

    public ImageFetcherConfig imageSize(int imageSize) {
        this.imageSize = imageSize;
        return this;
    }

    public ImageFetcherConfig nativeContext(Object nativeContext) {
        this.nativeContext = nativeContext;
        return this;
    }
}
