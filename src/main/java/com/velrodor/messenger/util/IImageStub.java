/*
 * Contract for an image target that takes a placeholder first and then the image from a path and
 * MIME type, as driven by ImageBinder.bind.
 */
package com.velrodor.messenger.util;

import com.tortalia.core.objectflavor.IVanilaObject;

public interface IImageStub extends IVanilaObject {

    void setImageView(String attachmentUrl, String mimeType);
    String getImagePlaceHolderText();
    void loadPlaceHolderImage(String thumbnail, String placeholderLabel, String mimeType, long attachmentSize);

}
