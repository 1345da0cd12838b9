/*
 * Describes a file to upload by type, resource id, MD5 and extension.
 */
package com.sellelix.snapemoji.data;

public class UploadInputInfo {

    public String fileType;
    public String resId;
    public String md5;
    public String ext;

}
