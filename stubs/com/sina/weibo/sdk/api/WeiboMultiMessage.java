// Stand-in for the Weibo SDK's WeiboMultiMessage (share message; Weibo can't be reached here).
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage {
    public ImageObject imageObject;
    public WebpageObject mediaObject;
}
