/*
 * Wraps one lazily built ImageFetcher and its cache behind a single adapter. initImageCache
 * creates the fetcher sized to the larger screen dimension and attaches a cache, and later
 * settings calls are forwarded to it. release flushes and closes the cache but keeps the fetcher.
 * destroyCache also clears the cache and drops the fetcher, so the next initImageCache builds a
 * fresh one.
 */
package com.tortalia.droid.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.droid.collections.GenericList;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.MobilePlatformInfo;
import com.tortalia.mobile.sync.dtos.FileDownloadDTO;

public class ImageFetchAdapter {

 private ImageFetcher fetcher;
 private ImageFetcher.IAsyncImageDownloadListener asyncImageDownloadListener;
 private String directory;
 private int loadingResId;
 private int fetchPolicy;

 ImageFetchAdapter() {

 }

 /**
  * A second call only re-enables tasks; the new directory and context are ignored while a fetcher
  * exists. The listener passed in is whatever the field holds at this moment.
  */
 public void initImageCache(final Context context, final String directory){
  if (fetcher != null) {
   fetcher.setExitTasksEarly(false);
  } else {
   this.directory = directory;
   final int deviceMaxDimension = getDeviceMaxDimension();
   fetcher = new ImageFetcher(context.getApplicationContext(), deviceMaxDimension, directory,
       asyncImageDownloadListener);
   final ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(context,
       directory);
   cacheParams.setMemCacheSizePercent(0.25f); // Set memory cache to 25% of app memory

   fetcher.setExitTasksEarly(false);
   // The ImageFetcher takes care of loading images into our ImageView children asynchronously
   if (context instanceof android.support.v4.app.FragmentActivity) {
    fetcher.addImageCache(
        ((android.support.v4.app.FragmentActivity) context).getSupportFragmentManager(),
        cacheParams);
   } else {
    fetcher.addImageCache(null, cacheParams);
   }
  }
 }

 /**
  * Must follow initImageCache, since fetcher is dereferenced unguarded. For example, 0 or a
  * negative value on a 1080x1920 screen becomes 1920.
  */
 public void setImageSize(int maxDimension) {
  if (maxDimension <= 0) {
   maxDimension = getDeviceMaxDimension();
  }
  fetcher.setImageSize(maxDimension);
 }

 public void updateParams(int loadingResId, int fetchPolicy ,int maxDimension) {
  this.loadingResId = loadingResId;
  fetcher.setLoadingImage(loadingResId);
  this.fetchPolicy = fetchPolicy;
  setImageSize(maxDimension);
 }

 /**
  * Returns the longer side so one bound fits either orientation; when the sides are equal, width
  * is returned.
  */
 private static int getDeviceMaxDimension() {
  MobilePlatformInfo mobilePlatformInfo = (MobilePlatformInfo) MobilePlatformFactoryLocator
      .getMobilePlatformFactory().getPlatformInfo();
  final int height = mobilePlatformInfo.deviceHeightInPx;
  final int width = mobilePlatformInfo.deviceWidthInPx;
  return height > width ? height : width;
 }


 /**
  * Requires an existing fetcher. The stored copy is what a later rebuild in initImageCache hands
  * over.
  */
 public void setAsyncImageDownloadListener(
     final ImageFetcher.IAsyncImageDownloadListener downloadListener) {
  this.asyncImageDownloadListener = downloadListener;
  fetcher.setAsyncImageDownloadListener(asyncImageDownloadListener);
 }

 public void loadImage(final FileDownloadDTO dto) {
  if (fetcher != null) {
   fetcher.loadImage(dto);
  }
 }

 public void loadImage(final String cacheKey, final ImageView imageView) {
  if (fetcher != null) {
   fetcher.loadImage(cacheKey, imageView);
  }
 }

 /**
  * A null image is a no-op. Otherwise the bytes are decoded and written under cacheKey; the
  * returned drawable is discarded.
  */
 public void updateImage(final String cacheKey, byte[] image) {
  if (image == null) {
   return;
  }
  Bitmap bitmap = com.tortalia.droid.util.BitmapUtils.toBitmap(image);
  fetcher.getBitmapDrawableAfterUpdatingItInCache(cacheKey, bitmap);
 }

 public ImageFetcher getImageFetcher() {
  return fetcher;
 }

 /**
  * cacheKeys must be a GenericList, or the cast throws ClassCastException.
  */
 public void remove(IGenericList<String> cacheKeys, final String actionCode) {
  fetcher.remove(((GenericList<String>)cacheKeys).mCollection, actionCode);
 }

 public void setPauseWork(boolean pauseWork) {
  if (fetcher != null) {
   fetcher.setPauseWork(pauseWork);
  }
 }

 public void setExitTasksEarly(boolean exitTasksEarly) {
  if (fetcher != null) {
   fetcher.setExitTasksEarly(exitTasksEarly);
  }
 }

 public void release() {
  shutdownCache();
 }

 /**
  * Work is paused and told to exit before the flush and close.
  */
 private void shutdownCache() {
  if (fetcher != null) {
   fetcher.setPauseWork(true);
   fetcher.setExitTasksEarly(true);
   fetcher.flushCache();
   fetcher.closeCache();
  }
 }

 public void destroyCache() {
  shutdownCache();
  // Clear the image cache
  if (fetcher != null) {
   fetcher.clearCache();
  }
  // Nulling the fetcher lets initImageCache take its build path again.
  fetcher = null;
  asyncImageDownloadListener = null;
 }

 public int getLoadingResId() {
  return loadingResId;
 }

 public int getFetchPolicy() {
  return fetchPolicy;
 }

 public String getDirectory() {
  return directory;
 }
}
