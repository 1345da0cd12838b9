// Stand-in for the Weibo SDK's WeiboShareSDK (Weibo can't be reached here): share requests are
// accepted, kept in sentRequests and logged, and answered as a success.
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WeiboShareSDK {

    /**
     * Every request accepted by sendRequest, oldest first, so a run can see what was shared.
     */
    public static final List<BaseRequest> sentRequests = Collections.synchronizedList(new ArrayList<BaseRequest>());

    static final String TAG = "WeiboShare";

    public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
        return new WeiboShareAPI(appKey);
    }

    private static class WeiboShareAPI implements IWeiboShareAPI {
        private final String appKey;

        WeiboShareAPI(String appKey) {
            this.appKey = appKey;
        }

        @Override
        public boolean registerApp() {
            Log.i(TAG, "registerApp " + appKey);
            return true;
        }

        /**
         * Records the request. Without a token the stand-in Weibo account signs in first
         * (SsoHandler), and its answer carries the new token; with one, the answer carries that
         * token (with its uid when this run issued it). Answers are posted to the main thread.
         */
        @Override
        public boolean sendRequest(Activity activity, BaseRequest request, AuthInfo authInfo, final String token, final WeiboAuthListener listener) {
            sentRequests.add(request);
            String content = "";
            if (request instanceof SendMultiMessageToWeiboRequest) {
                WeiboMultiMessage message = ((SendMultiMessageToWeiboRequest) request).multiMessage;
                if (message != null && message.imageObject != null) {
                    content += " image=" + (message.imageObject.imageData == null ? 0 : message.imageObject.imageData.length) + "B";
                }
                if (message != null && message.mediaObject != null) {
                    content += " webpage=" + message.mediaObject.actionUrl + " title=" + message.mediaObject.title;
                }
            }
            Log.i(TAG, "sendRequest appKey=" + appKey + " transaction=" + request.transaction + content);
            if (TextUtils.isEmpty(token)) {
                new SsoHandler(activity, authInfo).authorize(listener);
                return true;
            }
            final Bundle values = new Bundle();
            synchronized (SsoHandler.authorizations) {
                for (Bundle issued : SsoHandler.authorizations) {
                    if (token.equals(issued.getString("access_token"))) {
                        values.putAll(issued);
                    }
                }
            }
            values.putString("access_token", token);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onComplete(values);
                }
            });
            return true;
        }

        /**
         * No intent carries a Weibo answer here (see IWeiboHandler.Response): false.
         */
        @Override
        public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler) {
            return false;
        }
    }
}
