// Stand-in for the Weibo SDK's WeiboAuthListener (Weibo can't be reached here): the answer to a
// sign-in or share.
package com.sina.weibo.sdk.auth;

import android.os.Bundle;

import com.sina.weibo.sdk.exception.WeiboException;

public interface WeiboAuthListener {

    /**
     * values holds access_token, uid and expires_in (seconds).
     */
    void onComplete(Bundle values);

    void onWeiboException(WeiboException e);

    void onCancel();
}
