/*
 * A thumbnail image URL with its size and byte count.
 */
package com.sellelix.snapemoji.data;

public class MyThumbImage {

    public String imageUrl;
    public MySize size;
    public int    fileSizeInBytes;
}
