// Stand-in for the Weibo SDK's UsersAPI (users/show; Weibo can't be reached here): answers with the
// stand-in Weibo account's profile.
package com.sina.weibo.sdk.openapi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;

import org.json.JSONException;
import org.json.JSONObject;

public class UsersAPI {
    private final String appKey;
    private final Oauth2AccessToken accessToken;

    public UsersAPI(Context context, String appKey, Oauth2AccessToken accessToken) {
        this.appKey = appKey;
        this.accessToken = accessToken;
    }

    /**
     * With a valid token, answers the user JSON {id, idstr, screen_name, name, gender,
     * profile_image_url, avatar_large} of uid; without one, a WeiboException whose message is the
     * error JSON. Answers are posted to the main thread.
     */
    public void show(long uid, final RequestListener listener) {
        Handler main = new Handler(Looper.getMainLooper());
        if (accessToken == null || !accessToken.isSessionValid()) {
            Log.i("UsersAPI", "show " + uid + " without a valid token");
            main.post(new Runnable() {
                @Override
                public void run() {
                    listener.onWeiboException(new WeiboException(
                            "{\"error\":\"invalid_access_token\",\"error_code\":21332,\"request\":\"/2/users/show.json\"}"));
                }
            });
            return;
        }
        JSONObject user = new JSONObject();
        try {
            user.put("id", uid);
            user.put("idstr", String.valueOf(uid));
            user.put("screen_name", "Weibo stand-in user");
            user.put("name", "Weibo stand-in user");
            user.put("gender", "m");
            user.put("profile_image_url", "http://localhost/standin/weibo/" + uid + "/50.png");
            user.put("avatar_large", "http://localhost/standin/weibo/" + uid + "/180.png");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        final String response = user.toString();
        Log.i("UsersAPI", "show appKey=" + appKey + " uid=" + uid + " -> " + response);
        main.post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(response);
            }
        });
    }
}
