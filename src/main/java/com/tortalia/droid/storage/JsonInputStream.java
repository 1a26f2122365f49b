/*
 * Wraps an input stream, passes the plain InputStream calls through to it, and reads back an
 * object written by JsonOutputStream. readObject and readObjectAs both drain the whole source into
 * bytes, parse them as a JsonEnvelope holding a class name and JSON content, and then decode that
 * content. readObject uses the class name stored in the envelope, while readObjectAs uses the
 * caller's. Because the source is read to its end, only one of them can be called per stream.
 */
package com.tortalia.droid.storage;

import com.tortalia.core.io.DataObject;
import com.tortalia.droid.util.IOUtils;
import com.tortalia.mobile.json.JSONUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

public class JsonInputStream extends InputStream {

    private InputStream source;

    public JsonInputStream(InputStream source) {
        this.source = source;
    }

    @Override
    public int available() throws IOException {
        return source.available();
    }

    @Override
    public void close() throws IOException {
        // Closing closes the wrapped source; in FileSystemConnector.read this also closes the
        // cipher and file streams beneath it.
        source.close();
    }

    @Override
    public void mark(int readlimit) {
        source.mark(readlimit);
    }

    @Override
    public boolean markSupported() {
        return source.markSupported();
    }

    @Override
    public int read() throws IOException {
        return source.read();
    }

    @Override
    public int read(byte[] b) throws IOException {
        return source.read(b);
    }

    @Override
    public synchronized void reset() throws IOException {
        source.reset();
    }

    @Override
    public long skip(long n) throws IOException {
        return source.skip(n);
    }

    public Object readObject() throws IOException, ClassNotFoundException {
        JsonEnvelope envelope = readEnvelope();
        return decodeObject(envelope.content, envelope.className);
    }

    public Object readObjectAs(String className) throws IOException, ClassNotFoundException {
        JsonEnvelope envelope = readEnvelope();
        // The caller's class name replaces the stored one; passing null returns the raw JSON
        // content string.
        return decodeObject(envelope.content, className);
    }

    private JsonEnvelope readEnvelope() throws IOException, ClassNotFoundException {
        // The whole envelope is read to the end of the stream, so a stream holds exactly one envelope.
        StringBuilder error = new StringBuilder();
        byte[] data = IOUtils.toByteArrayUsingOutputStream(new BufferedInputStream(source), error);
        // IOUtils reports copy failures through the error builder instead of throwing, so any text
        // collected there becomes an IOException.
        if (error.length() > 0) {
            throw new IOException(error.toString());
        }
        return (JsonEnvelope) JSONUtils.toDataObject(data, JsonEnvelope.ENVELOPE_CLASS_NAME);
    }

    private static Object decodeObject(String content, String className) throws ClassNotFoundException {
        // without a class name the raw content is returned
        boolean isBulkData = className == null;
        if (isBulkData) {
            return content;
        }
        // Class.forName throws ClassNotFoundException when the named class cannot be loaded;
        // DataObject subtypes are decoded with toDataObject and all other classes with toObject,
        // both from default-charset bytes as written by JsonOutputStream.
        boolean isDataObject = DataObject.class.isAssignableFrom(Class.forName(className));
        return isDataObject ? JSONUtils.toDataObject(content.getBytes(), className) : JSONUtils.toObject(content.getBytes(), className);
    }
}
