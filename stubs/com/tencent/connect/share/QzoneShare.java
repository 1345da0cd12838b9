// Stand-in for the QQ Open SDK's QzoneShare (Qzone can't be reached here): shares are accepted,
// kept in qzoneShares and logged, and answered as a success on the main thread.
package com.tencent.connect.share;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class QzoneShare {

    /**
     * Every shareToQzone request (a copy of its parameters), oldest first.
     */
    public static final List<Bundle> qzoneShares = Collections.synchronizedList(new ArrayList<Bundle>());

    private final QQToken token;

    public QzoneShare(Context context, QQToken token) {
        this.token = token;
    }

    /**
     * The answer is a fastjson JSONObject {ret: 0}, the type the app's QQShareListener casts it
     * to.
     */
    public void shareToQzone(Activity activity, Bundle params, final IUiListener listener) {
        qzoneShares.add(new Bundle(params));
        Log.i("QzoneShare", "shareToQzone appId=" + token.getAppId() + " title=" + params.getString("title")
                + " targetUrl=" + params.getString("targetUrl") + " imageUrl=" + params.getStringArrayList("imageUrl"));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                JSONObject answer = new JSONObject();
                answer.put("ret", 0);
                listener.onComplete(answer);
            }
        });
    }
}
