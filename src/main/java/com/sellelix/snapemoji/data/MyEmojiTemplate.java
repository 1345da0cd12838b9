/*
 * A template resource with image and preview URLs, a webp variant, a preferred text rectangle,
 * image dimensions and a list of hot phrase items.
 */
package com.sellelix.snapemoji.data;

import java.util.ArrayList;

public class MyEmojiTemplate  extends TYBaseResource {

    public eMyEmojiImageType imageType;
    public String imageUrl;
    public int imageFileSize;
    public String previewUrl;
    public String webpUrl;
    public String webpPreviewUrl;
    public int webpFileSize;
    public MySize webpSize;
    public MyRectangle preferTextPos;
    public MySize imageDimension;
    public String             fileExt;
    public ArrayList<MyHotExpressItem> hotExpress;

    /**
     * Matches another template or a MyEmojiItem when its resId is non-null and equal to this
     * one's. A template and an emoji with the same id are therefore equal from this side only,
     * because MyEmojiItem.equals rejects templates.
     */
    @Override
    public boolean equals(Object o) {
        if(o != null){
            if(o instanceof MyEmojiTemplate) {
                return ((((MyEmojiTemplate) o).resId != null) && ((MyEmojiTemplate) o).resId.equals(this.resId)) ? true : false;
            }else if(o instanceof MyEmojiItem){
                return ((((MyEmojiItem) o).resId != null) && ((MyEmojiItem) o).resId.equals(this.resId)) ? true : false;
            }
        }
        return false;
    }
}
