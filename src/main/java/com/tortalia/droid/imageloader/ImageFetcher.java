package com.tortalia.droid.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.widget.ImageView;

import com.tortalia.droid.util.IOUtils;
import com.tortalia.mobile.sync.dtos.FileDownloadDTO;
import com.tortalia.mobile.sync.dtos.HttpHeaderDTO;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;

/**
 * Loads images into ImageViews from a two-tier ImageCache, and downloads the ones a listener asks
 * for. Work runs on AsyncTask's pool; listener calls and view updates happen on the main thread.
 * Images are decoded no larger than the image size (the longer side, in pixels).
 */
public class ImageFetcher {

	/**
	 * Told how each load ends, on the main thread.
	 */
	public interface IAsyncImageDownloadListener {

		void onImageDownloadComplete(FileDownloadDTO dto, BitmapDrawable drawable);

		void onImageDownloadError(FileDownloadDTO dto, String errorMessage);

		/**
		 * The key is in neither tier; the listener may start a download.
		 */
		void onImageNotAvailable(String cacheKey, ImageView imageView);

		void onImageSet(String cacheKey, ImageView imageView);

		/**
		 * After remove: each key mapped to whether it had a file that was deleted.
		 */
		void onInvalidated(String actionCode, HashMap<String, Boolean> nameValues);
	}

	private static final Executor EXECUTOR = AsyncTask.THREAD_POOL_EXECUTOR;

	private final Context mContext;
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private final Object mPauseWorkLock = new Object();
	/**
	 * The key each view last asked for, so a late result does not overwrite a newer one.
	 */
	private final Map<ImageView, String> mViewKeys = new WeakHashMap<ImageView, String>();

	private IAsyncImageDownloadListener mListener;
	private ImageCache mImageCache;
	private int mImageSize;
	private int mLoadingImageResId;
	private volatile boolean mExitTasksEarly;
	private boolean mPauseWork;

	public ImageFetcher(Context context, int imageSize, String cacheDirectory,
			IAsyncImageDownloadListener listener) {
		mContext = context;
		mImageSize = imageSize;
		mListener = listener;
	}

	/**
	 * The fetcher lives as long as the platform factory's image fetcher, so its cache needs no
	 * retained fragment to outlive an activity, and the fragment manager is not used.
	 */
	public void addImageCache(FragmentManager fragmentManager, ImageCache.ImageCacheParams cacheParams) {
		mImageCache = new ImageCache(cacheParams);
	}

	public void setAsyncImageDownloadListener(IAsyncImageDownloadListener listener) {
		mListener = listener;
	}

	public int getImageSize() {
		return mImageSize;
	}

	public void setImageSize(int imageSize) {
		mImageSize = imageSize;
	}

	/**
	 * The resource a view shows while its image is read from disk; 0 for none.
	 */
	public void setLoadingImage(int resId) {
		mLoadingImageResId = resId;
	}

	/**
	 * Pending loads stop before touching their view; used while the screen goes away.
	 */
	public void setExitTasksEarly(boolean exitTasksEarly) {
		mExitTasksEarly = exitTasksEarly;
		setPauseWork(false);
	}

	/**
	 * Holds loads that have not started decoding, e.g. while a list flings.
	 */
	public void setPauseWork(boolean pauseWork) {
		synchronized (mPauseWorkLock) {
			mPauseWork = pauseWork;
			if (!mPauseWork) {
				mPauseWorkLock.notifyAll();
			}
		}
	}

	/**
	 * A memory hit is set at once; otherwise the disk tier is read in the background, and a miss
	 * there is reported through onImageNotAvailable.
	 */
	public void loadImage(final String cacheKey, final ImageView imageView) {
		BitmapDrawable cached = mImageCache == null ? null : mImageCache.getBitmapFromMemCache(cacheKey);
		synchronized (mViewKeys) {
			mViewKeys.put(imageView, cacheKey);
		}
		if (cached != null) {
			imageView.setImageDrawable(cached);
			if (mListener != null) {
				mListener.onImageSet(cacheKey, imageView);
			}
			return;
		}
		if (mLoadingImageResId != 0) {
			imageView.setImageResource(mLoadingImageResId);
		}
		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				if (!waitUnlessExiting()) {
					return;
				}
				Bitmap bitmap = mImageCache == null ? null : mImageCache.getBitmapFromDiskCache(cacheKey);
				final BitmapDrawable drawable = bitmap == null ? null : addToMemoryCache(cacheKey, bitmap);
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (mExitTasksEarly || !isLatestKey(imageView, cacheKey)) {
							return;
						}
						if (drawable != null) {
							imageView.setImageDrawable(drawable);
							if (mListener != null) {
								mListener.onImageSet(cacheKey, imageView);
							}
						} else if (mListener != null) {
							mListener.onImageNotAvailable(cacheKey, imageView);
						}
					}
				});
			}
		});
	}

	/**
	 * Takes the image from the DTO's bytes, or else downloads its Url with its headers, caches it
	 * under its FileName, shows it in its view (when that is still an ImageView waiting for this
	 * name) and reports the outcome.
	 */
	public void loadImage(final FileDownloadDTO dto) {
		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				if (!waitUnlessExiting()) {
					return;
				}
				String error = null;
				BitmapDrawable drawable = null;
				try {
					byte[] bytes = dto.FileContentBytes != null ? dto.FileContentBytes : download(dto);
					Bitmap bitmap = decodeSampled(bytes);
					if (bitmap == null) {
						error = "Not an image: " + dto.Url;
					} else {
						drawable = addToMemoryCache(dto.FileName, bitmap);
						if (mImageCache != null) {
							mImageCache.addBitmapToDiskCache(dto.FileName, bitmap);
						}
					}
				} catch (Exception e) {
					error = e.getMessage() == null ? e.toString() : e.getMessage();
				}
				final String errorMessage = error;
				final BitmapDrawable result = drawable;
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (result != null) {
							Object target = dto.NativeObject == null ? null : dto.NativeObject.get();
							if (target instanceof ImageView && isLatestKey((ImageView) target, dto.FileName)) {
								((ImageView) target).setImageDrawable(result);
							}
							if (mListener != null) {
								mListener.onImageDownloadComplete(dto, result);
							}
						} else if (mListener != null) {
							mListener.onImageDownloadError(dto, errorMessage);
						}
					}
				});
			}
		});
	}

	/**
	 * Puts the bitmap in the memory tier at once and on disk in the background, and returns the
	 * drawable it is now cached as.
	 */
	public BitmapDrawable getBitmapDrawableAfterUpdatingItInCache(final String cacheKey, final Bitmap bitmap) {
		BitmapDrawable drawable = addToMemoryCache(cacheKey, bitmap);
		if (mImageCache != null && bitmap != null) {
			EXECUTOR.execute(new Runnable() {
				@Override
				public void run() {
					mImageCache.addBitmapToDiskCache(cacheKey, bitmap);
				}
			});
		}
		return drawable;
	}

	/**
	 * Drops the keys from both tiers in the background, then reports them through onInvalidated
	 * under the given action code.
	 */
	public void remove(final Collection<String> cacheKeys, final String actionCode) {
		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				final HashMap<String, Boolean> removed = new HashMap<String, Boolean>();
				for (String key : cacheKeys) {
					removed.put(key, mImageCache != null && mImageCache.remove(key));
				}
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (mListener != null) {
							mListener.onInvalidated(actionCode, removed);
						}
					}
				});
			}
		});
	}

	public void clearCache() {
		if (mImageCache != null) {
			mImageCache.clearCache();
		}
	}

	/**
	 * Files are written as each image is added, so nothing is left to flush.
	 */
	public void flushCache() {
	}

	public void closeCache() {
		if (mImageCache != null) {
			mImageCache.close();
		}
	}

	private BitmapDrawable addToMemoryCache(String cacheKey, Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		BitmapDrawable drawable = new BitmapDrawable(mContext.getResources(), bitmap);
		if (mImageCache != null) {
			mImageCache.addBitmapToMemoryCache(cacheKey, drawable);
		}
		return drawable;
	}

	private boolean isLatestKey(ImageView imageView, String cacheKey) {
		synchronized (mViewKeys) {
			String latest = mViewKeys.get(imageView);
			return latest == null || latest.equals(cacheKey);
		}
	}

	/**
	 * Blocks while work is paused; false when tasks are to exit early instead.
	 */
	private boolean waitUnlessExiting() {
		synchronized (mPauseWorkLock) {
			while (mPauseWork && !mExitTasksEarly) {
				try {
					mPauseWorkLock.wait();
				} catch (InterruptedException e) {
					return false;
				}
			}
		}
		return !mExitTasksEarly;
	}

	private Bitmap decodeSampled(byte[] bytes) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
		options.inSampleSize = ImageProcessingUtil.calculateInSampleSize(options, mImageSize, mImageSize);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
	}

	private static byte[] download(FileDownloadDTO dto) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(dto.Url).openConnection();
		try {
			if (dto.HeaderList != null) {
				for (HttpHeaderDTO header : dto.HeaderList) {
					connection.setRequestProperty(header.HeaderKey, header.HeaderValue);
				}
			}
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IllegalStateException(code + "-" + connection.getResponseMessage());
			}
			StringBuilder error = new StringBuilder();
			byte[] bytes = IOUtils.toByteArrayUsingOutputStream(connection.getInputStream(), error);
			if (error.length() > 0) {
				throw new IllegalStateException(error.toString());
			}
			return bytes;
		} finally {
			connection.disconnect();
		}
	}
}
