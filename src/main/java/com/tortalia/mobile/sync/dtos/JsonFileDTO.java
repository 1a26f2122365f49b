/*
 * Pairs an entity type and uuid with a url and a picture encoded as a base64 string, so the whole
 * image travels as text inside the object.
 */
package com.tortalia.mobile.sync.dtos;

import com.tortalia.core.io.DataObject;

@SuppressWarnings(value = {"unchecked"})
public class JsonFileDTO extends DataObject {

    // transient excludes CRUDOperation from Java serialization. toString still prints it along
    // with the full base64 text, which can be long.
    public transient String CRUDOperation = "U";

    public final static String CLASS_NAME = JsonFileDTO.class.getName();

    public String entity_type;
    public String entity_uuid;
    public String picture_in_base64;
    public String url;

    @Override
    public String toString() {
        return "JsonFileDTO{" +
                "CRUDOperation='" + CRUDOperation + '\'' +
                ", entity_type='" + entity_type + '\'' +
                ", entity_uuid='" + entity_uuid + '\'' +
                ", picture_in_base64='" + picture_in_base64 + '\'' +
                ", url='" + url + '\'' +
                '}';
    }
}
