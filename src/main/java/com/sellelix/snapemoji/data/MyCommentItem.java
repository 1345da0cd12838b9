/*
 * A comment record with its parent resource, text, optional media, author and reply target, nested
 * child comments and vote counts.
 */
package com.sellelix.snapemoji.data;

import java.util.ArrayList;
import java.util.Date;

public class MyCommentItem extends TYResourceIdentity {

    public String parentResId;
    public int parentResType; //eMyParentResType;


    public String commentText;
    public String commentMediaUrl;
    public String commentMediaPreviewUrl;
    public MySize mediaSize;
    public TYUserPublicInfo authorInfo;
    public TYUserPublicInfo towhoInfo;
    /**
     * Replies use the same type, so comments can nest into a tree.
     */
    public ArrayList<MyCommentItem> childrenComments;


    public long likeCount;
    public long dislikeCount;

    public String resourceId;

    public Date modifiedTime;



    /**
     * Builds a new item holding only the fields needed to post: ids, parent type, text, media and
     * reply target. authorInfo, childrenComments, counts and both times keep their defaults, and
     * mediaSize and towhoInfo are the same object references, not copies.
     */
    public MyCommentItem toPostNewComment(){
        MyCommentItem output = new MyCommentItem();
        output.resourceId = this.resourceId;
        output.parentResId = this.parentResId;
        output.resId = this.resId;
        output.parentResType = this.parentResType;
        output.commentText = this.commentText;
        output.commentMediaUrl = this.commentMediaUrl;
        output.commentMediaPreviewUrl = this.commentMediaPreviewUrl;
        output.mediaSize = this.mediaSize;
        output.towhoInfo = this.towhoInfo;



        return  output;
    }

}
