package com.tortalia.droid.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.LruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Two tiers: a memory LRU of drawables, sized in KB, and a folder of PNG files named by the MD5 of
 * the key. The disk methods do file I/O, so the fetcher calls them off the main thread.
 */
public class ImageCache {

	/**
	 * Where the disk tier lives (a folder under the app's cache directory) and how big the memory
	 * tier may grow.
	 */
	public static class ImageCacheParams {

		public File diskCacheDir;

		/**
		 * In KB. 5 MB unless setMemCacheSizePercent sets it.
		 */
		public int memCacheSize = 1024 * 5;

		public ImageCacheParams(Context context, String diskCacheDirectoryName) {
			diskCacheDir = new File(context.getCacheDir(), diskCacheDirectoryName);
		}

		/**
		 * Sizes the memory tier as a share of the heap limit, between 0.01 and 0.8.
		 */
		public void setMemCacheSizePercent(float percent) {
			if (percent < 0.01f || percent > 0.8f) {
				throw new IllegalArgumentException("setMemCacheSizePercent - percent must be "
						+ "between 0.01 and 0.8 (inclusive)");
			}
			memCacheSize = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
		}
	}

	private final ImageCacheParams mParams;
	private final LruCache<String, BitmapDrawable> mMemoryCache;

	public ImageCache(ImageCacheParams params) {
		mParams = params;
		mMemoryCache = new LruCache<String, BitmapDrawable>(params.memCacheSize) {
			@Override
			protected int sizeOf(String key, BitmapDrawable value) {
				int kb = value.getBitmap().getByteCount() / 1024;
				return kb == 0 ? 1 : kb;
			}
		};
	}

	public BitmapDrawable getBitmapFromMemCache(String key) {
		return key == null ? null : mMemoryCache.get(key);
	}

	public void addBitmapToMemoryCache(String key, BitmapDrawable value) {
		if (key != null && value != null) {
			mMemoryCache.put(key, value);
		}
	}

	/**
	 * Null when the key has no file or its file does not decode.
	 */
	public Bitmap getBitmapFromDiskCache(String key) {
		File file = fileFor(key);
		return file.isFile() ? BitmapFactory.decodeFile(file.getAbsolutePath()) : null;
	}

	public void addBitmapToDiskCache(String key, Bitmap bitmap) {
		File dir = mParams.diskCacheDir;
		if (!dir.isDirectory() && !dir.mkdirs()) {
			return;
		}
		OutputStream out = null;
		try {
			out = new FileOutputStream(fileFor(key));
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException ignored) {
				}
			}
		}
	}

	/**
	 * Drops the key from both tiers; true when it had a file that was deleted.
	 */
	public boolean remove(String key) {
		mMemoryCache.remove(key);
		File file = fileFor(key);
		return file.isFile() && file.delete();
	}

	/**
	 * Empties the memory tier and deletes every file of the disk tier.
	 */
	public void clearCache() {
		mMemoryCache.evictAll();
		File[] files = mParams.diskCacheDir.listFiles();
		if (files != null) {
			for (File file : files) {
				file.delete();
			}
		}
	}

	/**
	 * Empties the memory tier only; the files stay for the next start.
	 */
	public void close() {
		mMemoryCache.evictAll();
	}

	private File fileFor(String key) {
		return new File(mParams.diskCacheDir, hashKey(key));
	}

	private static String hashKey(String key) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException | IOException e) {
			return String.valueOf(key.hashCode());
		}
	}
}
