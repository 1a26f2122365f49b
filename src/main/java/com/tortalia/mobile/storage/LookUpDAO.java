/*
 * Reads and writes one DataObject in one named file through a file accessor, and keeps the last
 * written or read object cached in memory. Every operation synchronizes on mLock, and accessor
 * exceptions in write and read are only printed.
 */
package com.tortalia.mobile.storage;

import com.tortalia.core.io.DataObject;
import com.tortalia.core.io.IFileAccessor;
import com.tortalia.core.objectflavor.VanilaObject;

public class LookUpDAO<T extends DataObject> extends VanilaObject {

	public static final String CLASS_NAME = "com.tortalia.mobile.storage.LookUpDAO";
	
	private final Object mLock = new Object();
	
	private String mFileName;
	private IFileAccessor mFileAccessor;
	private T mLookUpDTO;

	public LookUpDAO(String fileName, IFileAccessor fileAccessor) {
		mFileName = fileName;
		mFileAccessor = fileAccessor;
	}
	
	public void write(T lookupDTO, String fileKey) {
		synchronized (mLock) {
			// The cache is set before writing, so even when the write fails, later reads return
			// this object.
			mLookUpDTO = lookupDTO;
			
			try {
				mFileAccessor.write(lookupDTO, mFileName, fileKey);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			mLock.notifyAll();
		}
	}

	@SuppressWarnings("unchecked")
	public T read(String fileKey) {
		synchronized (mLock) {
			// A cached DTO is returned without touching the file, and fileKey is ignored. The file is
			// read only while nothing non-null is cached.
			if(mLookUpDTO != null){
				return mLookUpDTO;
			}
			
			T lookupDTO = null;
			try {
				lookupDTO = (T) mFileAccessor.read(mFileName, fileKey);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// A failed or empty read caches null, so the next read tries the file again.
			mLookUpDTO = lookupDTO;
			
			mLock.notifyAll();
			return lookupDTO;
		}
	}
	
	
	public void deleteIfAvailable() {
		synchronized (mLock) {
			
			// The cached DTO is not cleared, so read keeps returning it after the file is deleted.
			mFileAccessor.deleteFile(mFileName);
			
			mLock.notifyAll();
		}
	}
	
	public boolean isAvailable() {
		boolean result = false;
		synchronized (mLock) {
			
			result = mFileAccessor.isFileExists(mFileName);
			
			mLock.notifyAll();
		}
		return result;
	}

}
