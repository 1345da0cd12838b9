// Stand-in for the Weibo SDK's SendMultiMessageToWeiboRequest (share request; Weibo can't be reached here).
package com.sina.weibo.sdk.api.share;

import com.sina.weibo.sdk.api.WeiboMultiMessage;

public class SendMultiMessageToWeiboRequest extends BaseRequest {
    public WeiboMultiMessage multiMessage;
}
