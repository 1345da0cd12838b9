/*
 * An emoji resource with image URLs and byte sizes at three quality levels, an animated webp
 * variant and render sizes, plus share and comment data. It also carries client-side multi-select
 * state: a selected flag, a long-picture flag and two listener hooks. equals treats two items as
 * the same when their resId strings match.
 */
package com.sellelix.snapemoji.data;

import com.sellelix.snapemoji.utils.multiselect.SelectLimitListener;
import com.sellelix.snapemoji.utils.multiselect.MultiSelectListener;

import java.util.ArrayList;

public class MyEmojiItem extends TYBaseResource {

    public eMyEmojiImageType imageType;
    public String             hqImageUrl;
    public String             mdImageUrl;
    public String             ldImageUrl;
    public int                mqFileSizeInBytes;
    public int                lqFileSizeInBytes;
    public int                hqFileSizeInBytes;
    public String             fileExt;
    //add animation image
    public String webpUrl;
    public int webpFileSize;
    public String webpPreviewUrl;

    //add factor weight and height for real render image
    public MySize             hqSize;
    public MySize             lqSize;
    public MySize             mqSize;
    public MySize             webpSize;

    public String shareLinkUrl;
    public int totalCommentCount;

    public ArrayList<MyCommentItem> hotComments;


    private boolean  longPictrue = false;
    private boolean       selected       = false;
    private MultiSelectListener multiSelectNumsInterface;
    /**
     * This field is public, unlike multiSelectNumsInterface, so it can be assigned directly as
     * well as through setLimitPictureNumsFunc.
     */
    public SelectLimitListener limitPictureNumsInterface;

    public boolean isLongPictrue() {
        return longPictrue;
    }
    public void setLongPictrue(boolean longPictrue) {
        this.longPictrue = longPictrue;
    }
    public boolean isSelected() {
        return selected;
    }
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Returns true only when the other object is a MyEmojiItem, or a subclass, with a non-null
     * resId equal to this one's. An item whose resId is null matches nothing, not even itself, and
     * a MyEmojiTemplate never matches here.
     */
    @Override
    public boolean equals(Object o) {
        if(o != null && o instanceof MyEmojiItem) {
            return (((MyEmojiItem) o).resId != null && ((MyEmojiItem) o).resId.equals(this.resId)) ? true : false;
        }
        return false;
    }

    public MultiSelectListener getMultiSelectNumsInterface() {
        return multiSelectNumsInterface;
    }

    /**
     * Stores the selection-count listener that getMultiSelectNumsInterface returns. The setter
     * names end in Func while the getter names end in Interface.
     */
    public void setMultiSelectNumsFunc(MultiSelectListener multiSelectNumsInterface) {
        this.multiSelectNumsInterface = multiSelectNumsInterface;
    }


    public ArrayList<String> backupInfos;

    public SelectLimitListener getLimitPictureNumsInterface() {
        return limitPictureNumsInterface;
    }

    public void setLimitPictureNumsFunc(SelectLimitListener limitPictureNumsInterface) {
        this.limitPictureNumsInterface = limitPictureNumsInterface;
    }
}
