/*
 * Saves a Weibo sign-in token's uid, token string and expiry time under three keys of one private
 * preferences file, and rebuilds a token from those keys on read.
 */
package com.sellelix.snapemoji.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;

/**
 * Keeps the Weibo sign-in token in SharedPreferences. Reading gives an empty, invalid token when
 * none is kept.
 */
public class WeiboTokenStore {

    private static final String PREFS_NAME = "weibo_token";

    /**
     * A null context or token writes nothing; apply() updates the in-memory preferences at once
     * and writes the file in the background.
     */
    public static void writeAccessToken(Context context, Oauth2AccessToken token) {
        if (context == null || token == null) {
            return;
        }
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString("uid", token.getUid())
                .putString("access_token", token.getToken())
                .putLong("expires_in", token.getExpiresTime())
                .apply();
    }

    public static Oauth2AccessToken readAccessToken(Context context) {
        Oauth2AccessToken token = new Oauth2AccessToken();
        if (context == null) {
            return token;
        }
        // A missing key falls back to an empty string, or 0 for the expiry.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        token.setUid(prefs.getString("uid", ""));
        token.setToken(prefs.getString("access_token", ""));
        token.setExpiresTime(prefs.getLong("expires_in", 0));
        return token;
    }
}
