// Stand-in for the Weibo SDK's User model (Weibo can't be reached here): a user parsed from the
// users/show JSON.
package com.sina.weibo.sdk.openapi.models;

import org.json.JSONException;
import org.json.JSONObject;

public class User {
    public String id;
    public String screen_name;
    public String gender;
    public String avatar_large;

    /**
     * null when the text is not a JSON object.
     */
    public static User parse(String jsonString) {
        try {
            JSONObject json = new JSONObject(jsonString);
            User user = new User();
            user.id = json.optString("idstr", json.optString("id", null));
            user.screen_name = json.optString("screen_name", null);
            user.gender = json.optString("gender", null);
            user.avatar_large = json.optString("avatar_large", null);
            return user;
        } catch (JSONException e) {
            return null;
        }
    }
}
