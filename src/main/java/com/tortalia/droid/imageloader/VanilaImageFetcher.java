/*
 * Adapts one ImageFetchAdapter per cache directory to the IImageFetcher interface and turns the
 * adapters' callbacks into event-bus events. loadWith picks or creates the adapter for a config's
 * cache directory, pauses the previously current adapter and makes the new one current; the load,
 * update and remove calls then forward to it. When a key is missing from the cache,
 * onImageNotAvailable can build a FileDownloadDTO and pass it back through loadImage. unloadCache
 * and destroyCache null the adapter map and event bus, so a later loadWith rebuilds them.
 */
package com.tortalia.droid.imageloader;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.core.collection.IGenericMap;
import com.tortalia.core.eventbus.IEventBus;
import com.tortalia.core.io.DataObject;
import com.tortalia.core.objectflavor.VanilaObject;
import com.tortalia.droid.collections.GenericMap;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.imageloader.IImageFetcher;
import com.tortalia.mobile.imageloader.ImageFetcherConfig;
import com.tortalia.mobile.sync.dtos.FailureResponseDTO;
import com.tortalia.mobile.sync.dtos.FileDownloadDTO;
import com.tortalia.mobile.sync.events.BackgroundProcessingCompletedEvent;
import com.tortalia.mobile.sync.events.NetResponseProcessingCompletedEvent;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class VanilaImageFetcher extends VanilaObject 
			implements ImageFetcher.IAsyncImageDownloadListener, IImageFetcher
{

	/**
	 * Obtained in initialize and nulled by clearState; every callback publishes through it.
	 */
	private IEventBus eventBus;
	
	/**
	 * Request type stamped on DTOs built in onImageNotAvailable; completion and error events copy
	 * it from EnclosedRequestType.
	 */
	public static final String  IMAGE_FILE_DOWNLOAD = "IMAGE_FILE_DOWNLOAD";
	
	/**
	 * One adapter per cache directory name, created lazily by loadWith; null after clearState
	 * until loadWith re-initializes it.
	 */
	private IGenericMap<String, ImageFetchAdapter> adapters;
	
	private ImageFetchAdapter currentFetcher;
	
	/**
	 * Last config passed to loadWith; clearState leaves it in place, so loadImage(Object, String)
	 * can reload it after an unload.
	 */
	private ImageFetcherConfig config;
		
	/**
	 * Published by onImageSet to report which key was placed into which view.
	 */
	public static class ImageLoadedEvent extends DataObject
	{
		public static final String CLASS_NAME = "com.tortalia.droid.imageloader.VanilaImageFetcher$ImageLoadedEvent";
		public String url;
		public ImageView imageView;
		
		public ImageLoadedEvent(String url, ImageView imageView)
		{
			this.url = url;
			this.imageView = imageView;
		}
		
		
	}
	
	public VanilaImageFetcher()
	{
		initialize();		
	}
	
	private void initialize()
	{
		eventBus = MobilePlatformFactoryLocator.getMobilePlatformFactory().getEventBus();
		adapters = MobilePlatformFactoryLocator.getMobilePlatformFactory().newMap();
	}
	
	
	@Override
	public IImageFetcher loadWith(ImageFetcherConfig imageConfig)
	{
		
		// adapters is null after unloadCache or destroyCache, so the map and bus are rebuilt
		// before use.
		if (adapters == null)
		{
			initialize();
		}
		
		this.config = imageConfig;
		
		// The previous adapter is paused before another cache directory becomes current.
		if (currentFetcher != null)
		{
			currentFetcher.setPauseWork(true);
		}
		
		// Keying by cacheDirectory means two configs with the same directory share one adapter and
		// its cache.
		ImageFetchAdapter fadapter = adapters.get(imageConfig.cacheDirectory);
		
		if (fadapter == null)
		{
			fadapter = new ImageFetchAdapter();
			adapters.put(imageConfig.cacheDirectory, fadapter);
		}
		ImageFetcher fetcher = fadapter.getImageFetcher();
		// The cache is initialized when the adapter has no fetcher yet or its fetcher reports an
		// image size of 0.
		if (fetcher == null || fetcher.getImageSize() == 0)
		{
			if (MobilePlatformFactoryLocator.getMobilePlatformFactory().getBuildInfo().isDebugBuild())
			{
				System.out.println("ImageCacheMemory#loadImageCacheIfLost..");
			}
			
			Context context = ((Context)imageConfig.nativeContext);
			String cacheName = imageConfig.cacheDirectory;
			try {
				
				// An IllegalStateException is only printed; the getImageFetcher check below then
				// decides whether the listener is wired.
				fadapter.initImageCache(context, cacheName);
				
				
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
			if (fadapter.getImageFetcher() != null)
			{
				// Routes the adapter's download callbacks to this object's event-publishing
				// methods.
				fadapter.setAsyncImageDownloadListener(this);
				fadapter.setExitTasksEarly(false);
			}
			
			
		}
		
		// Runs on every call, so a reused adapter takes the new placeholder, policy and size, then
		// resumes after any earlier pause.
		fadapter.updateParams(imageConfig.placeHolderResId, imageConfig.fetchPolicy, imageConfig.imageSize);
		fadapter.setPauseWork(false);
		
		this.currentFetcher = fadapter;
		
		return this;
	}
	
	
	/**
	 * Releases each adapter rather than destroying its cache, then clearState drops the map and
	 * bus.
	 */
	@Override
	public IImageFetcher unloadCache()
	{
		if (adapters != null)
		{
			for (ImageFetchAdapter adapter : this.adapters.getValues())
			{
				adapter.release();
			}
			adapters.clear();
		}
		
		this.clearState();
		
		return this;
	}
	
	public ImageFetchAdapter getCurrentImageFetcher()
	{
		return this.currentFetcher ;
	}
	
	/**
	 * Same sequence as unloadCache, but calls destroyCache on each adapter instead of release.
	 */
	@Override
	public IImageFetcher destroyCache()
	{
		if (adapters != null)
		{
			for (ImageFetchAdapter adapter : this.adapters.getValues())
			{
				adapter.destroyCache();
			}
			adapters.clear();
		}
		
		this.clearState();
		
		return this;
	}
	
	/**
	 * The current adapter is told to exit tasks early and pause before it is dropped.
	 */
	private void clearState()
	{
		if (currentFetcher != null)
		{
			currentFetcher.setExitTasksEarly(true);
			currentFetcher.setPauseWork(true);
			currentFetcher = null;
		}

		this.adapters = null;
		this.eventBus = null;
	}
	
	@Override
	public IImageFetcher setPauseLoading(boolean pauseLoading)
	{
		this.currentFetcher.setPauseWork(pauseLoading);
		
		return this;
	}
	

	@Override
	public IImageFetcher loadImage(final FileDownloadDTO dto)
	{
		this.currentFetcher.loadImage(dto);
		
		return this;
		
	}

	@Override
	public IImageFetcher remove(IGenericList<String> cacheKeys, String actionCode)
	{
		this.currentFetcher.remove(cacheKeys, actionCode);
		
		return this;
	}
	

	/**
	 * FileName becomes the contained object id; the drawable itself is not put on the event.
	 */
	@Override
	public void onImageDownloadComplete(FileDownloadDTO mProcessedResultDTO, BitmapDrawable value)
	{
		NetResponseProcessingCompletedEvent ev = new NetResponseProcessingCompletedEvent();
		ev.mRequestType = mProcessedResultDTO.EnclosedRequestType;
		ev.mContainedObjectUniqueId = mProcessedResultDTO.FileName;
		ev.mProcessedResultDTO = mProcessedResultDTO;
		
		eventBus.publish(ev);
		
	}

	@Override
	public void onImageDownloadError(FileDownloadDTO dataObject, String errorMessage)
	{
		// NativeObject is a weak reference, so the view may already be gone; only a live view gets
		// the placeholder.
		if (dataObject.NativeObject != null && dataObject.NativeObject.get() != null)
		{
			((ImageView) dataObject.NativeObject.get()).setImageResource(currentFetcher.getLoadingResId());
		}
		FailureResponseDTO ev = new FailureResponseDTO();
		ev.type = 7;
		ev.message = errorMessage;
		ev.RequestType = dataObject.EnclosedRequestType;
		ev.ContainedObjectUniqueId = dataObject.FileName;
		ev.dataObject = dataObject;
		
		eventBus.publish(ev);

	}
	
	/**
	 * Loads the image for {@code cacheKey} into the given {@code ImageView},
	 * or shows the placeholder when the key is null.
	 * 
	 * @param nativeObject the target ImageView
	 * @param cacheKey the image key
	 */
	@Override
	public IImageFetcher loadImage(Object nativeObject, String cacheKey) 
	{
		
		// With no current adapter a saved config is reloaded; without one the call returns with
		// nothing loaded.
		if (currentFetcher == null)
		{
			if (config != null)
			{
				loadWith(config);
			}else
			{
				return this;
			}
		}
		
		// The type check runs only once an adapter exists, so with no adapter and no config any
		// object returns without error.
		if (!(nativeObject instanceof ImageView))
		{
			throw new RuntimeException("IllegalArgumentException - Expecting ImageView object");
		}
		
		
		
		// A null key shows the loading placeholder instead of starting a lookup.
		if (cacheKey != null)
		{
			if (MobilePlatformFactoryLocator.getMobilePlatformFactory().getBuildInfo().isDebugBuild())
				System.out.println("ImageLookup#loadImage " + cacheKey);
			
			currentFetcher.loadImage(cacheKey, (ImageView)nativeObject);
		} else
		{
			((ImageView)nativeObject).setImageResource(currentFetcher.getLoadingResId());
		}
		
		return this;
		
	}
	


	@Override
	public IImageFetcher updateImage(String cacheKey, byte[] image)
	{
		currentFetcher.updateImage(cacheKey, image);
		
		return this;
		
	}
	
	
	/**
	 * Invoked when the requested image is not in the cache. Shows the
	 * placeholder and, if the fetch policy allows it, starts a download.
	 */
	@Override
	public void onImageNotAvailable(String cacheKey, ImageView nativeObject)
	{
		if (MobilePlatformFactoryLocator.getMobilePlatformFactory().getBuildInfo().isDebugBuild())
			System.out.println("ImageLookup#onImageNotAvailable " + cacheKey);
		
		if (nativeObject != null)
		{
			nativeObject.setImageResource(currentFetcher.getLoadingResId());
		}
		
		int policy = currentFetcher.getFetchPolicy();
		
		// Only FETCH_POLICY_NETWORK and FETCH_POLICY_CACHE_OR_NETWORK start a download. Any other
		// value just leaves the placeholder showing.
		if (policy == ImageFetcherConfig.FETCH_POLICY_CACHE_OR_NETWORK || policy == ImageFetcherConfig.FETCH_POLICY_NETWORK)
		{
			// The cache key serves as both file name and URL, stored under the current adapter's
			// directory.
			FileDownloadDTO dto = new FileDownloadDTO();
			dto.FolderPath = currentFetcher.getDirectory();
			dto.FileName = cacheKey;
			dto.Url = cacheKey;
			dto.EnclosedRequestType = IMAGE_FILE_DOWNLOAD;
			
			// Held weakly so a pending download does not keep the view alive.
			dto.NativeObject = new WeakReference<Object>(nativeObject);
			
			this.loadImage(dto);
		}
	}
	
	@Override
	public void onImageSet(String cacheKey, ImageView nativeObject)
	{
		if (MobilePlatformFactoryLocator.getMobilePlatformFactory().getBuildInfo().isDebugBuild())
			System.out.println("ImageLookup#onImageSet " + cacheKey);
		
		this.eventBus.publish(new ImageLoadedEvent(cacheKey, nativeObject));
		
	}

	@Override
	public void onInvalidated(String actionCode, HashMap<String, Boolean> nameValues) 
	{
		// The given HashMap is assigned straight into mMap and published with the action code.
		GenericMap map = new GenericMap ();
		map.mMap = nameValues;
		
		eventBus.publish(new BackgroundProcessingCompletedEvent(actionCode, map));
	}
}
