/*
 * Stand-in for Android-Image-Cropper's CropImageView (not served; see CropImageActivity here): only its
 * Guidelines, which the stand-in's crop screen, having no crop view, accepts and does not draw.
 */
package com.theartofdev.edmodo.cropper;

public class CropImageView {

    public enum Guidelines {
        OFF,
        ON_TOUCH,
        ON
    }
}
