/*
 * Acts as a persistent key/value store: every put or remove updates the concurrent map and then
 * writes the whole object through the lookup DAO from the platform factory. Numbers and booleans
 * are kept as their String.valueOf text and parsed back by the typed getters. A value can
 * therefore be read with a different getter than the one that wrote it, as long as its text
 * parses. Getters return the supplied default only when the key is absent.
 */
package com.tortalia.mobile.sync.dtos;

import com.tortalia.core.io.DataObject;
import com.tortalia.mobile.MobilePlatformFactoryLocator;

import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;

@SuppressWarnings(value = {"unchecked"})
public class KeyValueLookUpDTO extends DataObject
{
	public final static String CLASS_NAME = KeyValueLookUpDTO.class.getName();

	private static final long serialVersionUID = 1L;

    // ConcurrentHashMap rejects null keys and values, which is why putString and putSerializable
    // turn a null value into a removal. A null key still throws NullPointerException.
    public ConcurrentHashMap<String, Object> mFlags = new ConcurrentHashMap<String, Object>();

    public void putInt(String key, int value)
    {
        mFlags.put(key, String.valueOf(value));
        autoCommit();
    }

    public void putFloat(String key, float value)
    {
        mFlags.put(key, String.valueOf(value));
        autoCommit();
    }

    public void putLong(String key, long value)
    {
        mFlags.put(key, String.valueOf(value));
        autoCommit();
    }

    public void putBoolean(String key, boolean value)
    {
        mFlags.put(key, String.valueOf(value));
        autoCommit();
    }

    public void putString(String key, String value)
    {
        if(value == null) {
            mFlags.remove(key);
        } else {
            mFlags.put(key, value);
        }
        autoCommit();
    }

    public void putSerializable(String key, Serializable obj)
    {
        if(obj == null) {
            mFlags.remove(key);
        } else {
            mFlags.put(key, obj);
        }
        autoCommit();
    }

    public void remove(String key)
    {
        mFlags.remove(key);
        autoCommit();
    }

    public void removeAll()
    {
        mFlags.clear();
        autoCommit();
    }

    // Example: putInt("n", 42) stores "42" and this returns 42. If putFloat("n", 1.5f) left "1.5"
    // instead, parseInt throws NumberFormatException.
    public int getInt(String key, int defaultValue)
    {
        if ( ! mFlags.containsKey(key))
        {
            return defaultValue;
        }
        return Integer.parseInt(mFlags.get(key).toString());
    }

    public long getLong(String key, long defaultValue)
    {
        if ( ! mFlags.containsKey(key))
        {
            return defaultValue;
        }
        return Long.parseLong(mFlags.get(key).toString());
    }

    public float getFloat(String key, float defaultValue)
    {
        if ( ! mFlags.containsKey(key))
        {
            return defaultValue;
        }
        return Float.parseFloat(mFlags.get(key).toString());
    }

    // Boolean.parseBoolean ignores case, so "TRUE" gives true. Any other stored text gives false,
    // not the default.
    public boolean getBoolean(String key, boolean defaultValue)
    {
        if ( ! mFlags.containsKey(key))
        {
            return defaultValue;
        }
        return Boolean.parseBoolean(mFlags.get(key).toString());
    }

    // Uses toString, so an object stored with putSerializable comes back as its toString text.
    public String getString(String key, String defaultValue)
    {
        if ( ! mFlags.containsKey(key))
        {
            return defaultValue;
        }
        return mFlags.get(key).toString();
    }

    // This is a cast, not a conversion, so a value written by putInt comes back as its String
    // form.
    public Serializable getSerializable(String key)
    {
        if ( ! mFlags.containsKey(key))
        {
            return null;
        }
        return (Serializable) mFlags.get(key);
    }

    public boolean contains(String key)
    {
        return mFlags.containsKey(key);
    }

    // Runs on every mutation, so n puts cause n full writes. The DAO is looked up by this object's
    // runtime class name each time, and any exception it throws propagates out of the triggering
    // put.
    private void autoCommit()
    {
        MobilePlatformFactoryLocator.getMobilePlatformFactory().getDAOFactory().getLookUpDAO(this.getClass().getName(), null).write(KeyValueLookUpDTO.this, null);
    }

    @Override
    public String toString()
    {
        return "KeyValueLookUpDTO [mFlags=" + mFlags + "]";
    }
}
