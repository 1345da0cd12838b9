/*
 * A template built from frames: image and preview, dimensions, hot phrases, module name and type,
 * a list of MyFrame entries and one separate frame.
 */
package com.sellelix.snapemoji.data;

import java.util.ArrayList;
import java.util.List;

public class MyEmojiZBTemplate extends TYBaseResource {

    public String imageUrl;
    public String previewUrl;
    public MySize imageDimension;
    public int imageFileSize;
    public ArrayList<MyHotExpressItem> hotExpress;
    public String           fileExt;
    public String           moduleName;
    public int              type;
    public List<MyFrame>    frames;
    public MyFrame          myFrame;


    /**
     * Works like MyEmojiTemplate.equals. It matches another MyEmojiZBTemplate or a MyEmojiItem
     * with the same non-null resId, and anything else, null included, is unequal.
     */
    @Override
    public boolean equals(Object o) {
        if(o != null){
            if(o instanceof MyEmojiZBTemplate) {
                return ((((MyEmojiZBTemplate) o).resId != null) && ((MyEmojiZBTemplate) o).resId.equals(this.resId)) ? true : false;
            }else if(o instanceof MyEmojiItem){
                return ((((MyEmojiItem) o).resId != null) && ((MyEmojiItem) o).resId.equals(this.resId)) ? true : false;
            }
        }
        return false;
    }


}
