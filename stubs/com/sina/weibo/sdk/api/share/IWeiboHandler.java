// Stand-in for the Weibo SDK's IWeiboHandler (Weibo can't be reached here).
package com.sina.weibo.sdk.api.share;

public interface IWeiboHandler {

    /**
     * Receiver of a share answer that the Weibo app sends back in an intent. Here share answers
     * go to the WeiboAuthListener of sendRequest, so no intent ever carries one.
     */
    interface Response {
    }
}
