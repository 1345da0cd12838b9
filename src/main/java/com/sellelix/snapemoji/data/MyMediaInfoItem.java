/*
 * A media entry with URL, extension, byte length, width, height, duration, title and two play
 * counters.
 */
package com.sellelix.snapemoji.data;

public class MyMediaInfoItem {

    public String resourcExt;
    public String resourcUrl;

    public int resourceFileLength;
    public int resourceWidth;
    public int resourcHeight;
    public int duration;

    public String  title;
    public int playcount;
    public int playfcount;
}
