/*
 * A sticker resource with image type, URL, byte size, file extension and size.
 */
package com.sellelix.snapemoji.data;

public class MyStickerItem extends TYBaseResource  {

    public eMyEmojiImageType imageType;
    public String imageUrl;
    public int fileSizeInBytes;
    public String             fileExt;

    public MySize hqSize;


    /**
     * Only another MyStickerItem with the same non-null resId matches. A null resId on the other
     * item gives false.
     */
    @Override
    public boolean equals(Object o) {
        if(o != null && o instanceof MyStickerItem) {
            return (((MyStickerItem) o).resId != null && ((MyStickerItem) o).resId.equals(this.resId)) ? true : false;
        }
        return false;
    }

}
