/*
 * Upload grant details: token, expiry value, whether the file already exists, store URL, saved key
 * and MD5.
 */
package com.sellelix.snapemoji.data;

public class QiNiuUploadUrlItem {

    public String      uploadToken;
    public int         expiredTimeByM;
    public boolean     alreadyExists;
    public String      dataStoreUrl;
    public String      savedKey;
    public String md5;
}
