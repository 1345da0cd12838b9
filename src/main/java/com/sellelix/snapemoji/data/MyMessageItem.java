/*
 * A message with an author, its own text and media, and a referenced original with its own type
 * and media.
 */
package com.sellelix.snapemoji.data;

import java.util.Date;

public class MyMessageItem extends TYResourceIdentity {


    public TYUserPublicInfo authorInfo;
    public String original;
    public String messageType;
    public String messageText;

    public String messageMediaUrl;
    public String messageMediaPreviewUrl;
    public MySize messageMediaSize;

    public String originalType;
    public String originalMediaUrl;
    public String originalMediaPreviewUrl;
    public MySize originalMediaSize;
    

    public MyMessageItem(){
    	
    }
    

    /**
     * Stamps createdTime with the current clock time, which the no-argument constructor leaves
     * null. messageType and all media fields stay unset.
     */
    public MyMessageItem(TYUserPublicInfo author, String original, String messageText)
    {
          this.authorInfo = author;
          this.original = original;
          this.messageText = messageText;
          this.createdTime = new Date(System.currentTimeMillis());
    }

}
