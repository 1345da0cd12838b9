package com.sellelix.snapemoji.data;

/**
 * A rectangle in the template's pixels, as the server sends it.
 */
public class MyRectangle {
    public int x;
    public int y;
    public int width;
    public int height;
}
