/*
 * Stand-in for com.theartofdev.edmodo.cropper.CropImageView of Android-Image-Cropper 2.x: only
 * its Guidelines option, which the app passes to CropImage.ActivityBuilder.
 */
package com.theartofdev.edmodo.cropper;

public class CropImageView {

    /**
     * When the crop window's guidelines are shown.
     */
    public enum Guidelines {
        ON
    }
}
