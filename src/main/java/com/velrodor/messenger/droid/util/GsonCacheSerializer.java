/*
 * Adapts JSONUtils to the dual cache's serializer interface, turning cached values into JSON text
 * and back into the class given at construction.
 */
package com.velrodor.messenger.droid.util;

import com.tortalia.mobile.json.JSONUtils;
import com.vincentbrison.openlibraries.android.dualcache.CacheSerializer;

public class GsonCacheSerializer<T> implements CacheSerializer<T> {
    private Class<T> clazz;

    public GsonCacheSerializer(Class<T> clazz) {
        this.clazz = clazz;
    }

    @Override
    public T fromString(String jsonString) {
        try {
            // Parse failures are printed and yield null instead of throwing; the bytes use the
            // platform default charset.
            return (T) JSONUtils.toObject(jsonString.getBytes(), clazz.getName());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public String toString(T object) {
        return JSONUtils.toJson(object);
    }
}
