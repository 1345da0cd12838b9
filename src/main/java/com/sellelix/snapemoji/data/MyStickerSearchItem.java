/*
 * A sticker search hit with image type as an int, URL and pixel dimensions.
 */
package com.sellelix.snapemoji.data;

public class MyStickerSearchItem extends MyBaseResourceSearchItem {

    public int imageType; //eMyEmojiImageType
    public String imageUrl;


    public int imageWidth;
    public int imageHeight;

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
