// Stand-in for the Weibo SDK's SsoHandler (Weibo sign-in; Weibo can't be reached here): authorize
// signs in a stand-in Weibo account, keeps the answer in authorizations and logs it.
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class SsoHandler {

    /**
     * Every sign-in answer handed to the app (access_token, uid, expires_in), oldest first.
     */
    public static final List<Bundle> authorizations = Collections.synchronizedList(new ArrayList<Bundle>());

    /**
     * Lifetime of a stand-in session, in seconds (5 years).
     */
    static final String EXPIRES_IN = "157679999";

    private final AuthInfo authInfo;

    public SsoHandler(Activity activity, AuthInfo authInfo) {
        this.authInfo = authInfo;
    }

    /**
     * Answers with the stand-in account of this app key: a numeric uid derived from the app key
     * and a fresh access token. The answer is posted to the main thread, as the real SDK
     * delivers it after its sign-in screen returns.
     */
    public void authorize(final WeiboAuthListener listener) {
        long uid = 1000000000L + Math.abs((long) String.valueOf(authInfo.getAppKey()).hashCode() % 1000000000L);
        final Bundle values = new Bundle();
        values.putString("access_token", UUID.randomUUID().toString().replace("-", ""));
        values.putString("uid", String.valueOf(uid));
        values.putString("expires_in", EXPIRES_IN);
        authorizations.add(new Bundle(values));
        Log.i("SsoHandler", "authorize appKey=" + authInfo.getAppKey() + " scope=" + authInfo.getScope() + " -> uid=" + uid);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(values);
            }
        });
    }
}
