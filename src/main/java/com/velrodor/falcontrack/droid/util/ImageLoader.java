package com.velrodor.falcontrack.droid.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.content.res.AppCompatResources;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.FileDescriptor;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Loads images into image views off the main thread. The subclass turns a data item (a URI, an id)
 * into a bitmap in {@link #processBitmap}; results are kept in a memory cache, which survives the
 * activity's recreation. Work can be paused, e.g. while a list is flung.
 */
public abstract class ImageLoader {

    private static final String CACHE_FRAGMENT_TAG = "ImageLoader.cache";

    private final Context context;
    private final int imageSize;
    private Drawable loadingImage;
    private LruCache<String, Bitmap> memoryCache;
    private final Map<ImageView, LoadTask> tasks = new WeakHashMap<>();
    private final Object pauseLock = new Object();
    private boolean pauseWork;

    protected ImageLoader(Context context, int imageSize) {
        this.context = context;
        this.imageSize = imageSize;
    }

    /**
     * Runs on a worker thread; returns null when there is no image for the data.
     */
    protected abstract Bitmap processBitmap(Object data);

    public int getImageSize() {
        return imageSize;
    }

    /**
     * Shown while an image is loading.
     */
    public void setLoadingImage(int resId) {
        loadingImage = AppCompatResources.getDrawable(context, resId);
    }

    /**
     * Adds a memory cache of memCacheSizePercent of the heap (0.1 is a tenth), kept in a retained
     * fragment so that a recreated activity finds it again.
     */
    public void addImageCache(FragmentManager fragmentManager, float memCacheSizePercent) {
        CacheFragment fragment = (CacheFragment) fragmentManager.findFragmentByTag(CACHE_FRAGMENT_TAG);
        if (fragment == null) {
            fragment = new CacheFragment();
            fragmentManager.beginTransaction().add(fragment, CACHE_FRAGMENT_TAG).commitAllowingStateLoss();
        }
        if (fragment.cache == null) {
            int kiloBytes = Math.round(memCacheSizePercent * Runtime.getRuntime().maxMemory() / 1024);
            fragment.cache = new LruCache<String, Bitmap>(kiloBytes) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    return Math.max(1, bitmap.getByteCount() / 1024);
                }
            };
        }
        memoryCache = fragment.cache;
    }

    /**
     * Shows the cached image at once, or the loading image while a worker loads it. A view that
     * is bound again before its image arrives gets only the latest one.
     */
    public void loadImage(Object data, ImageView imageView) {
        if (data == null) return;
        LoadTask pending = tasks.get(imageView);
        Bitmap bitmap = memoryCache != null ? memoryCache.get(String.valueOf(data)) : null;
        if (bitmap != null) {
            if (pending != null) {
                pending.cancel(true);
                tasks.remove(imageView);
            }
            imageView.setImageBitmap(bitmap);
            return;
        }
        if (pending != null) {
            if (data.equals(pending.data)) return;
            pending.cancel(true);
        }
        LoadTask task = new LoadTask(data, imageView);
        tasks.put(imageView, task);
        imageView.setImageDrawable(loadingImage);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void setPauseWork(boolean pauseWork) {
        synchronized (pauseLock) {
            this.pauseWork = pauseWork;
            if (!pauseWork) {
                pauseLock.notifyAll();
            }
        }
    }

    /**
     * Decodes the image of the descriptor, sampled down by a power of two as far as it stays at
     * least width x height.
     */
    public static Bitmap decodeSampledBitmapFromDescriptor(FileDescriptor fileDescriptor, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
        int sampleSize = 1;
        while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height) {
            sampleSize *= 2;
        }
        options.inSampleSize = sampleSize;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
    }

    private final class LoadTask extends AsyncTask<Void, Void, Bitmap> {
        final Object data;
        private final WeakReference<ImageView> imageViewReference;

        LoadTask(Object data, ImageView imageView) {
            this.data = data;
            this.imageViewReference = new WeakReference<>(imageView);
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            synchronized (pauseLock) {
                while (pauseWork && !isCancelled()) {
                    try {
                        pauseLock.wait();
                    } catch (InterruptedException e) {
                        return null;
                    }
                }
            }
            if (isCancelled()) return null;
            Bitmap bitmap = processBitmap(data);
            if (bitmap != null && memoryCache != null) {
                memoryCache.put(String.valueOf(data), bitmap);
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            ImageView imageView = imageViewReference.get();
            if (imageView != null && tasks.get(imageView) == this) {
                tasks.remove(imageView);
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }
    }

    /**
     * Holds the memory cache across configuration changes.
     */
    public static final class CacheFragment extends Fragment {
        LruCache<String, Bitmap> cache;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setRetainInstance(true);
        }
    }
}
