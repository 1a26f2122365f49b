/*
 * Represents one HTTP header as a key/value pair, with named constants for standard and custom X-
 * header keys. clone and deepClone both build a fresh instance that carries only HeaderKey and
 * HeaderValue. equals and hashCode use just those two fields, so a copy of an exact HttpHeaderDTO
 * equals its source.
 */
package com.tortalia.mobile.sync.dtos;

import com.tortalia.core.io.DataObject;
import com.tortalia.core.objectflavor.ICloneableObject;

@SuppressWarnings(value = {"unchecked"})
public class HttpHeaderDTO extends DataObject implements ICloneableObject, Cloneable
{
    public final static String CLASS_NAME = HttpHeaderDTO.class.getName();
    // The keys are upper case, and equals compares HeaderKey with String.equals. "Content-Type"
    // therefore does not match CONTENT-TYPE here, even though HTTP treats header names
    // case-insensitively.
    public static final String STANDARD_HEADER_CONTENT_TYPE = "CONTENT-TYPE";
    public static final String STANDARD_HEADER_CONTENT_LENGTH = "CONTENT-LENGTH";
    public static final String STANDARD_HEADER_ACCEPT = "ACCEPT";
    public static final String CUSTOM_HEADER_ACCESS_TOKEN = "X-AUTH-TOKEN";
    public static final String CUSTOM_HEADER_LATEST_BUILD_ID = "X-LATEST-BUILD-ID";
    public static final String CUSTOM_HEADER_CURRENT_BUILD_ID = "X-CURRENT-BUILD-ID";
    public static final String CUSTOM_HEADER_LATEST_BUILD_NAME = "X-LATEST-BUILD-NAME";
    public static final String CUSTOM_HEADER_CURRENT_BUILD_NAME = "X-CURRENT-BUILD-NAME";
    public static final String CUSTOM_HEADER_STATUS = "X-STATUS";
    public static final String CUSTOM_HEADER_HAND_SHAKE = "X-HAND-SHAKE";
    public static final String CUSTOM_HEADER_MAKE_MODEL = "X-MAKE-MODEL";
    public static final String CUSTOM_HEADER_RESOLUTION = "X-RESOLUTION";
    public static final String CUSTOM_HEADER_DEVICE_ID = "X-DEVICE-IDENTIFIER";
    public static final String CUSTOM_HEADER_MIN_BUILD_ID = "X-MIN-BUILD-ID";
    public static final String CUSTOM_HEADER_MAX_BUILD_ID = "X-MAX-BUILD-ID";
    public static final String CUSTOM_HEADER_OS_IDENTIFIER = "X-OS-IDENTIFIER";

    private static final long serialVersionUID = 1L;
    // clone does not copy this flag, so a clone has canEncrypt false whatever the source held.
    public boolean canEncrypt;
    public String CRUDOperation = "U";
    public String HeaderKey;
    public String HeaderValue;


    // Delegates to clone. Because Strings are immutable, sharing the key and value references
    // already gives an independent copy.
    @Override
    public ICloneableObject deepClone()
    {
        return clone();
    }

    // Builds a new object instead of calling super.clone, so no CloneNotSupportedException can
    // arise. The copy's CRUDOperation is the field default "U".
    @Override
    public HttpHeaderDTO clone()
    {
        HttpHeaderDTO headerDTO = new HttpHeaderDTO();
        headerDTO.HeaderKey = this.HeaderKey;
        headerDTO.HeaderValue = this.HeaderValue;
        return headerDTO;
    }

    @Override
    public String toString() {
        return "HttpHeaderDTO{" +
                "HeaderKey='" + HeaderKey + '\'' +
                ", HeaderValue='" + HeaderValue + '\'' +
                '}';
    }

    // Example: HeaderKey "A" (hash 65) with HeaderValue null gives 31+65=96, then 96*31=2976.
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((HeaderKey == null) ? 0 : HeaderKey.hashCode());
        result = prime * result
                + ((HeaderValue == null) ? 0 : HeaderValue.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        HttpHeaderDTO other = (HttpHeaderDTO) obj;
        if (HeaderKey == null) {
            if (other.HeaderKey != null)
                return false;
        } else if (!HeaderKey.equals(other.HeaderKey))
            return false;
        if (HeaderValue == null) {
            if (other.HeaderValue != null)
                return false;
        } else if (!HeaderValue.equals(other.HeaderValue))
            return false;
        return true;
    }
}
