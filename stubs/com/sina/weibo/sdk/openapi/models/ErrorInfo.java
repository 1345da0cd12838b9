// Stand-in for the Weibo SDK's ErrorInfo model (Weibo can't be reached here): an API error parsed
// from Weibo's error JSON.
package com.sina.weibo.sdk.openapi.models;

import org.json.JSONException;
import org.json.JSONObject;

public class ErrorInfo {
    public String error;
    public String error_code;
    public String request;

    /**
     * null when the text is not a JSON object.
     */
    public static ErrorInfo parse(String jsonString) {
        try {
            JSONObject json = new JSONObject(jsonString);
            ErrorInfo info = new ErrorInfo();
            info.error = json.optString("error", null);
            info.error_code = json.optString("error_code", null);
            info.request = json.optString("request", null);
            return info;
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return "error: " + error + ", error_code: " + error_code + ", request: " + request;
    }
}
