/*
 * A template search hit with flat image fields, webp data, dimensions as ints and hot phrases as
 * plain strings.
 */
package com.sellelix.snapemoji.data;

import java.util.ArrayList;

public class MyEmojiTemplateSearchItem extends MyBaseResourceSearchItem {

    public int imageType;
    public String imageUrl;
    public String previewImageUrl;
    /**
     * This is an int array here, unlike the MyRectangle used by MyEmojiTemplate.
     */
    public int[] preferTextPos;

    public String webpUrl;
    public String webpPreviewUrl;
    public int webpFileSize;
    public int webpHeight;
    public int webpWidth;

    public int imageWidth;
    public int imageHeight;
    public ArrayList<String> hotExpress;


    /**
     * Matches any MyBaseResourceSearchItem with a non-null resId equal to this one's. Any other
     * object matches only itself.
     */
    public boolean equals(Object o)
    {
        if(o != null && o instanceof MyBaseResourceSearchItem) {

            return (((MyBaseResourceSearchItem) o).resId != null && ((MyBaseResourceSearchItem) o).resId.equals(this.resId)) ? true : false;
        }
        else
        {
            return (this == o);
        }
    }




}
