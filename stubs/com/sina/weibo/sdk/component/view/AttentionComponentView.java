// Stand-in for the Weibo SDK's AttentionComponentView (the "follow us on Weibo" button; Weibo can't
// be reached here): a click follows the configured account, which is kept in follows and logged.
package com.sina.weibo.sdk.component.view;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AttentionComponentView extends FrameLayout {

    /**
     * Every follow made through a click, oldest first.
     */
    public static final List<RequestParam> follows = Collections.synchronizedList(new ArrayList<RequestParam>());

    private RequestParam param;

    public AttentionComponentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                follow();
            }
        });
    }

    public void setAttentionParam(RequestParam param) {
        this.param = param;
    }

    /**
     * Without an access token the stand-in Weibo account signs in first, and the param's listener
     * gets that answer.
     */
    private void follow() {
        if (param == null) {
            return;
        }
        follows.add(param);
        Log.i("AttentionComponentView", "follow screenName=" + param.attentionScreenName + " uid=" + param.attentionUid
                + " appKey=" + param.appKey);
        if (TextUtils.isEmpty(param.accessToken) && param.authListener != null) {
            Activity activity = getContext() instanceof Activity ? (Activity) getContext() : null;
            new SsoHandler(activity, new AuthInfo(getContext(), param.appKey, "", "all")).authorize(param.authListener);
        }
    }

    /**
     * Who to follow, with the app key and token to follow with.
     */
    public static class RequestParam {
        public String appKey;
        public String accessToken;
        public String attentionScreenName;
        public String attentionUid;
        public WeiboAuthListener authListener;

        public static RequestParam createRequestParam(String appKey, String accessToken, String attentionScreenName,
                                                      String attentionUid, WeiboAuthListener authListener) {
            RequestParam param = new RequestParam();
            param.appKey = appKey;
            param.accessToken = accessToken;
            param.attentionScreenName = attentionScreenName;
            param.attentionUid = attentionUid;
            param.authListener = authListener;
            return param;
        }
    }
}
