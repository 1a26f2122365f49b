package com.velrodor.messenger.droid.util;

import android.webkit.MimeTypeMap;

import java.util.Locale;

/**
 * Turns the file extension that attachments keep in their mime_type field into a MIME type.
 */
public final class MimeUtils {

    private MimeUtils() {
    }

    /**
     * "jpg" or ".JPG" give "image/jpeg"; a value that already holds a '/' is returned as it is.
     * An unknown extension gives null.
     */
    public static String getType(String extension) {
        if (extension == null || extension.indexOf('/') >= 0) return extension;
        String ext = extension.startsWith(".") ? extension.substring(1) : extension;
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase(Locale.US));
    }
}
