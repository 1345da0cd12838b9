// Stand-in for the Qiniu upload SDK's UpCompletionHandler (Qiniu's cloud can't be reached here).
package com.qiniu.android.storage;

import com.qiniu.android.http.ResponseInfo;

import org.json.JSONObject;

public interface UpCompletionHandler {

    /**
     * response is the upload server's JSON answer, null when the upload failed.
     */
    void complete(String key, ResponseInfo info, JSONObject response);
}
