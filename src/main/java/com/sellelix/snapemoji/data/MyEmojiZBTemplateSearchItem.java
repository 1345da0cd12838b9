/*
 * A search hit for a frame-based template: image and preview URLs, int dimensions, hot phrase
 * strings, the frame list and a type.
 */
package com.sellelix.snapemoji.data;

import java.util.ArrayList;
import java.util.List;

public class MyEmojiZBTemplateSearchItem extends MyBaseResourceSearchItem {

    public int imageType;
    public String imageUrl;
    public String previewImageUrl;

    public int imageWidth;
    public int imageHeight;
    public ArrayList<String> hotExpress;
    public List<MyFrame> frames;
    public int                  type;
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
