/*
 * Kinds of layer; MyGifMaker rejects Unknown when a layer is added.
 */
package com.sellelix.snapemoji.gifmaker;

public enum MyDrawableResourceType {
    Unknown, AnimatedImage,Bitmap
}
