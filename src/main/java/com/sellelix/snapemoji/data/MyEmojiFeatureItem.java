/*
 * An emoji item extended with flags for media and video, plus lists of large media and preview
 * images.
 */
package com.sellelix.snapemoji.data;

import java.util.List;

public class MyEmojiFeatureItem extends MyEmojiItem {


    public boolean hasMediaList;
    public boolean hasVideo;

    public List<MyMediaInfoItem> mediaLargeList;
    public List<MyMediaInfoItem> mediaPreviewImageList;

}
