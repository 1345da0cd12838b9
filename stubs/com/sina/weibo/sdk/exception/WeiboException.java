// Stand-in for the Weibo SDK's WeiboException (Weibo can't be reached here).
package com.sina.weibo.sdk.exception;

/**
 * For an API error, the message is the error JSON that Weibo answered.
 */
public class WeiboException extends RuntimeException {

    public WeiboException(String message) {
        super(message);
    }
}
