/*
 * Process-wide key-value store backed by a single KeyValueLookUpDTO. That DTO is loaded from a
 * file through a LookUpDAO obtained from the DAO factory, or created and written to that file on
 * first use. Every get and put delegates to the in-memory DTO object. After release clears the
 * references, any get or put throws NullPointerException until init is called again.
 */
package com.tortalia.mobile.storage;

import com.tortalia.mobile.IMobilePlatformFactory;
import com.tortalia.mobile.MobilePlatformFactoryLocator;
import com.tortalia.mobile.sync.dtos.KeyValueLookUpDTO;

import java.io.Serializable;

public class KeyValueStore {
	
	/**
	 * Created eagerly when the class loads, so the mobile platform factory and its DAO factory
	 * must already be available by then.
	 */
	private static KeyValueStore sInstance = new KeyValueStore();
	
	private IMobilePlatformFactory mMobilePlatformFactory;
	private LookUpDAO<KeyValueLookUpDTO> mKeyValueDAO;
	private KeyValueLookUpDTO mKeyValueLookUpDTO;
	
	public static KeyValueStore getInstance() {
		return sInstance;
	}
	
	private KeyValueStore() {
		init();
	}
	
	public void init() {
		mMobilePlatformFactory = MobilePlatformFactoryLocator.getMobilePlatformFactory();
		// The cast requires the factory to be a DAOFactory; a null file name makes the file name
		// the simple name of the KeyValueLookUpDTO class.
		mKeyValueDAO = ((DAOFactory)mMobilePlatformFactory.getDAOFactory()).getLookUpDAO(KeyValueLookUpDTO.CLASS_NAME, null);
		
		// If the DAO already caches a DTO, read returns it without touching the file, so calling
		// init again reuses the same object.
		mKeyValueLookUpDTO = mKeyValueDAO.read(null);
		if (mKeyValueLookUpDTO == null) {
			mKeyValueLookUpDTO = new KeyValueLookUpDTO();
			// When no stored DTO exists, an empty one is written so that the file exists and the
			// DAO caches this object.
			mKeyValueDAO.write(mKeyValueLookUpDTO, null);
		}
		
	}
	
	public void release() {
		mKeyValueLookUpDTO = null;
		mMobilePlatformFactory = null;
		mKeyValueDAO = null;
	}
	
	public void putInt(String key, int value) {
		mKeyValueLookUpDTO.putInt(key, value);
	}
	
	public void putFloat(String key, float value) {
		mKeyValueLookUpDTO.putFloat(key, value);
	}
	
	public void putLong(String key, long value) {
		mKeyValueLookUpDTO.putLong(key, value);
	}
	
	public void putBoolean(String key, boolean value) {
		mKeyValueLookUpDTO.putBoolean(key, value);
	}
	
	public void putString(String key, String value){
		mKeyValueLookUpDTO.putString(key, value);
	}
	
	public void putSerializable(String key, Serializable value){
		mKeyValueLookUpDTO.putSerializable(key, value);
	}
	
	public void remove(String key) {
		mKeyValueLookUpDTO.remove(key);
	}
	
	
	public void removeAll() {
		mKeyValueLookUpDTO.removeAll();
	}
	
	public int getInt(String key, int defaultValue) {
		return mKeyValueLookUpDTO.getInt(key, defaultValue);
	}
	
	public long getLong(String key, long defaultValue) {
		return mKeyValueLookUpDTO.getLong(key, defaultValue);
	}
	
	public float getFloat(String key, float defaultValue) {
		return mKeyValueLookUpDTO.getFloat(key, defaultValue);
	}
	
	public boolean getBoolean(String key, boolean defaultValue) {
		return mKeyValueLookUpDTO.getBoolean(key, defaultValue);
	}
	
	public String getString(String key, String defaultValue) {
		return mKeyValueLookUpDTO.getString(key, defaultValue);
	}
	
	
	public Serializable getSerializable(String key) {
		return mKeyValueLookUpDTO.getSerializable(key);
	}
	
	public boolean contains(String key) {
		return mKeyValueLookUpDTO.contains(key);
	}
	
}
