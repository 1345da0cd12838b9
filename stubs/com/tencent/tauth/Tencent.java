// Stand-in for the QQ Open SDK's Tencent entry point (QQ can't be reached here). Sign-in answers
// with a stand-in QQ account; shares are accepted, kept in qqShares and logged. Answers are posted
// to the main thread, as the real SDK delivers them after its QQ screen returns.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.connect.auth.QQToken;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class Tencent {

    /**
     * Every shareToQQ request (a copy of its parameters), oldest first.
     */
    public static final List<Bundle> qqShares = Collections.synchronizedList(new ArrayList<Bundle>());
    /**
     * Every sign-in answer handed to the app (openid, access_token, expires_in), oldest first.
     */
    public static final List<JSONObject> signIns = Collections.synchronizedList(new ArrayList<JSONObject>());

    static final String TAG = "Tencent";
    /**
     * Lifetime of a stand-in session, in seconds (90 days).
     */
    static final String EXPIRES_IN = "7776000";

    private static Tencent instance;

    private final QQToken qqToken;

    private Tencent(String appId) {
        qqToken = new QQToken(appId);
    }

    /**
     * One instance per app id, so the session survives between calls, as with the real SDK.
     */
    public static synchronized Tencent createInstance(String appId, Context context) {
        if (instance == null || !TextUtils.equals(instance.qqToken.getAppId(), appId)) {
            instance = new Tencent(appId);
        }
        return instance;
    }

    /**
     * Signs in the stand-in QQ account of this app id: its openid is derived from the app id and
     * each sign-in gets a fresh access token. The answer is {ret, openid, access_token,
     * expires_in} as an org.json JSONObject.
     */
    public int login(Fragment fragment, String scope, final IUiListener listener) {
        String openId = UUID.nameUUIDFromBytes(("qq:" + qqToken.getAppId()).getBytes()).toString().replace("-", "").toUpperCase();
        String accessToken = UUID.randomUUID().toString().replace("-", "").toUpperCase();
        final JSONObject answer = new JSONObject();
        try {
            answer.put("ret", 0);
            answer.put("openid", openId);
            answer.put("access_token", accessToken);
            answer.put("expires_in", EXPIRES_IN);
            answer.put("msg", "");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        qqToken.setOpenId(openId);
        qqToken.setAccessToken(accessToken, EXPIRES_IN);
        signIns.add(answer);
        Log.i(TAG, "login appId=" + qqToken.getAppId() + " scope=" + scope + " -> openid=" + openId);
        postToMain(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(answer);
            }
        });
        return 0;
    }

    public void logout(Context context) {
        qqToken.setOpenId(null);
        qqToken.setAccessToken(null, null);
        Log.i(TAG, "logout appId=" + qqToken.getAppId());
    }

    public boolean isSessionValid() {
        return qqToken.isSessionValid();
    }

    public void setOpenId(String openId) {
        qqToken.setOpenId(openId);
    }

    public void setAccessToken(String accessToken, String expiresIn) {
        qqToken.setAccessToken(accessToken, expiresIn);
    }

    public QQToken getQQToken() {
        return qqToken;
    }

    /**
     * Accepts the share and answers success. The answer is a fastjson JSONObject {ret: 0}, the
     * type the app's QQShareListener casts it to.
     */
    public void shareToQQ(Activity activity, Bundle params, final IUiListener listener) {
        qqShares.add(new Bundle(params));
        Log.i(TAG, "shareToQQ appId=" + qqToken.getAppId() + " req_type=" + params.getInt("req_type")
                + " title=" + params.getString("title") + " targetUrl=" + params.getString("targetUrl")
                + " imageLocalUrl=" + params.getString("imageLocalUrl"));
        postToMain(new Runnable() {
            @Override
            public void run() {
                com.alibaba.fastjson.JSONObject answer = new com.alibaba.fastjson.JSONObject();
                answer.put("ret", 0);
                listener.onComplete(answer);
            }
        });
    }

    /**
     * Answers go straight to the listener, so no activity result ever carries one: nothing to
     * hand on, and false.
     */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        return false;
    }

    /**
     * As onActivityResultData: no result intent carries an answer, so nothing is handed on.
     */
    public static void handleResultData(Intent data, IUiListener listener) {
    }

    static void postToMain(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }
}
