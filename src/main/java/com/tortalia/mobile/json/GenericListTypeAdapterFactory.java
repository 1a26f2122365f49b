/*
 * Lets Gson read and write IGenericList values as JSON arrays. create checks for a parameterized
 * IGenericList, gets the Gson adapter for its first type argument, and wraps that adapter in
 * GenericListAdapter. For any other type, create returns null, so Gson tries its other adapters.
 * The adapter writes each element through the element adapter between array brackets. To read, it
 * gets a new list from PlatformFactoryLocator's platform factory and adds each decoded element in
 * array order.
 */
package com.tortalia.mobile.json;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.google.gson.stream.MalformedJsonException;
import com.tortalia.core.PlatformFactoryLocator;
import com.tortalia.core.collection.IGenericList;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.Iterator;

public class GenericListTypeAdapterFactory implements TypeAdapterFactory {
    @SuppressWarnings({"rawtypes", "unchecked"})
    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> typeToken) {
        Type type = typeToken.getType();
        if (typeToken.getRawType() == IGenericList.class) {
            // A raw IGenericList with no type argument is not a ParameterizedType, so it falls
            // through to null and Gson's other adapters handle it.
            if (type instanceof ParameterizedType) {
                // Index 0 is the list's single element type; for example,
                // IGenericList<VanilaLocation> yields VanilaLocation, whose adapter encodes every
                // element.
                Type paramType = ((ParameterizedType) typeToken.getType()).getActualTypeArguments()[0];
                TypeAdapter<?> elementAdapter = gson.getAdapter(TypeToken.get(paramType));
                return (TypeAdapter<T>) new GenericListAdapter(elementAdapter);
            }
        }

        return null;
    }

    private class GenericListAdapter<E> extends TypeAdapter<IGenericList<E>> {
        private TypeAdapter<E> elementTypeAdapter;

        GenericListAdapter(TypeAdapter<E> elementTypeAdapter) {
            this.elementTypeAdapter = elementTypeAdapter;
        }

        @SuppressWarnings({"rawtypes", "unchecked"})
        @Override
        public void write(JsonWriter jsonWriter, IGenericList<E> objectList) throws IOException {
            // A null list becomes JSON null rather than an empty array, which mirrors read turning
            // a JSON null back into null.
            if (objectList == null) {
                jsonWriter.nullValue();
                return;
            }

            jsonWriter.beginArray();
            Iterator iterator = objectList.iterator();
            while(iterator.hasNext()) {
                elementTypeAdapter.write(jsonWriter, (E)iterator.next());
            }
            jsonWriter.endArray();
        }

        @Override
        public IGenericList<E> read(JsonReader jsonReader) throws IOException {
            // peek only inspects the next token, so the null case must be consumed with nextNull
            // before returning, or the reader would stall on that token.
            if (jsonReader.peek() == JsonToken.NULL) {
                jsonReader.nextNull();
                return null;
            }

            // A fresh list is created on every read, so decoded lists are never shared between
            // results.
            IGenericList<E> objectList = PlatformFactoryLocator.getPlatformFactory().newList();
            // beginArray throws IllegalStateException if the next token is not an array, for
            // example a JSON object.
            jsonReader.beginArray();
            while (jsonReader.hasNext()) {
                objectList.add(elementTypeAdapter.read(jsonReader));
            }
            jsonReader.endArray();

            return objectList;
        }
    }
}
