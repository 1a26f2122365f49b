/*
 * Writes one object as a JsonEnvelope: the object's runtime class name plus its JSON text, with
 * the envelope itself serialized to JSON and written as bytes. Byte writes, flush and close go
 * straight to the target, and the caller closes the stream.
 */
package com.tortalia.droid.storage;

import com.tortalia.mobile.json.JSONUtils;

import java.io.IOException;
import java.io.OutputStream;

public class JsonOutputStream extends OutputStream {

    private OutputStream target;

    public JsonOutputStream(OutputStream target) {
        this.target = target;
    }

    @Override
    public void close() throws IOException {
        target.close();
    }

    @Override
    public void flush() throws IOException {
        target.flush();
    }

    @Override
    public void write(int b) throws IOException {
        target.write(b);
    }

    public void writeObject(Object object) throws IOException {
        JsonEnvelope envelope = new JsonEnvelope();
        // A null object throws NullPointerException here, before anything is written.
        envelope.className = object.getClass().getName();
        // The object's JSON is kept as a string field, so it is encoded once by itself and again
        // inside the envelope.
        envelope.content = JSONUtils.toJson(object);
        String envelopedObject = JSONUtils.toJson(envelope);
        // getBytes uses the platform default charset, the same one JsonInputStream uses to decode;
        // nothing is flushed here.
        target.write(envelopedObject.getBytes());
    }
}
