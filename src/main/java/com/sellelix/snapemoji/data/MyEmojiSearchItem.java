/*
 * A search hit for an emoji with image URLs at three levels and a webp variant. Sizes appear both
 * as MySize objects and as plain width and height ints.
 */
package com.sellelix.snapemoji.data;

public class MyEmojiSearchItem extends MyBaseResourceSearchItem {

    public int imageType; //eMyEmojiImageType
    public String hqImageUrl;
    public String mdImageUrl;
    public String ldImageUrl;

    public String webpUrl;
    public String webpPreviewUrl;
    public int webpFileSize;
    public int webpHeight;
    public int webpWidth;


    public MySize hqSize;
    public MySize mqSize;
    public MySize lqSize;


    public int hdImageWidth;
    public int hdImageHeight;

    public int mdImageWidth;
    public int mdImageHeight;


    /**
     * Matches any MyBaseResourceSearchItem, even one of another subclass, whose non-null resId
     * equals this one's. For any other object, only identity counts, and null gives false.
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
