// Stand-in for the QQ Open SDK's UserInfo (get_user_info; QQ can't be reached here): answers with
// the stand-in QQ account's profile.
package com.tencent.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {
    private final QQToken token;

    public UserInfo(Context context, QQToken token) {
        this.token = token;
    }

    /**
     * With a valid session, answers {ret, msg, nickname, gender, figureurl_qq_1, figureurl_qq_2}
     * as an org.json JSONObject; without one, answers an error. Answers are posted to the main
     * thread.
     */
    public void getUserInfo(final IUiListener listener) {
        Handler main = new Handler(Looper.getMainLooper());
        if (!token.isSessionValid()) {
            Log.i("UserInfo", "getUserInfo without a signed-in session");
            main.post(new Runnable() {
                @Override
                public void run() {
                    listener.onError(new UiError(100016, "access token check failed", null));
                }
            });
            return;
        }
        final JSONObject answer = new JSONObject();
        try {
            answer.put("ret", 0);
            answer.put("msg", "");
            answer.put("nickname", "QQ stand-in user");
            answer.put("gender", "男");
            answer.put("figureurl_qq_1", "http://localhost/standin/qq/" + token.getOpenId() + "/40.png");
            answer.put("figureurl_qq_2", "http://localhost/standin/qq/" + token.getOpenId() + "/100.png");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        Log.i("UserInfo", "getUserInfo openid=" + token.getOpenId() + " -> " + answer);
        main.post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(answer);
            }
        });
    }
}
