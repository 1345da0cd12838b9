/*
 * Notice about a comment: the comment, the parent comment it answers, the emoji resource it
 * belongs to, and the sending and receiving users.
 */
package com.sellelix.snapemoji.data;

public class MyCommentNoticeItem extends TYResourceIdentity {


    public String commentId;
    public String commentText;

    public String             parentCommentText;
    public String             parentCommentId;

    public MyEmojiFeatureItem resource;


    public TYUserPublicInfo   fromAuthorInfo;
    public TYUserPublicInfo   toAuthorInfo;

    public int commentStatus = 0;
    public int commentType;

}
