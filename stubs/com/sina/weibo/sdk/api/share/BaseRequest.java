// Stand-in for the Weibo SDK's BaseRequest (Weibo can't be reached here).
package com.sina.weibo.sdk.api.share;

/**
 * A request handed to IWeiboShareAPI.sendRequest.
 */
public abstract class BaseRequest {
    public String transaction;
}
