/*
 * Converts list objects to and from JSON strings for a dual cache, using the reflective Type given
 * at construction for both directions.
 */
package com.velrodor.messenger.droid.util;

import com.tortalia.core.collection.IGenericList;
import com.tortalia.droid.collections.GenericList;
import com.tortalia.mobile.json.JSONUtils;
import com.vincentbrison.openlibraries.android.dualcache.CacheSerializer;

import java.lang.reflect.Type;

final class GenericListSerializer<T> implements CacheSerializer {

    private Type type;

    GenericListSerializer(Type type) {
        this.type = type;
    }

    @Override
    public final Object fromString(String json) {
        return parseList(json);
    }

    @Override
    public final String toString(Object object) {
        IGenericList<T> list = (IGenericList<T>) object;

        // Copying into a new GenericList means the JSON is always built from that concrete class,
        // whatever IGenericList implementation was cached.
        GenericList<T> copy = new GenericList<>();

        copy.addAll(list);

        return JSONUtils.toJson(copy, type);
    }

    /**
     * On any parse failure the stack trace is printed and null is returned, so fromString yields
     * null for an unreadable entry.
     */
    private IGenericList<T> parseList(String json) {
        try {
            return (IGenericList<T>) JSONUtils.toObject(json, type);
        } catch (Exception exb) {
            exb.printStackTrace();
        }
        return null;
    }
}
