// Stand-in for the Qiniu upload SDK's UploadManager (Qiniu's cloud can't be reached here): it
// uploads the file over HTTP to the app's server stand-in instead, as a multipart/form-data POST to
// <qiniu.upload.url>/qiniu/upload with the fields token, key and file. The base URL is the Java
// system property qiniu.upload.url, default http://localhost:8080.
package com.qiniu.android.storage;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.qiniu.android.http.ResponseInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public final class UploadManager {
    static final String TAG = "Qiniu";
    private static final OkHttpClient client = new OkHttpClient();

    public UploadManager() {
    }

    /**
     * Uploads in the background. The handler is called once, on the main thread: with the
     * server's JSON answer ({"key":..., "hash":...}) when it answered 200 with JSON, else with null
     * and the failure in info. A null key is left out, so the server names the file.
     */
    public void put(String filePath, final String key, String token, final UpCompletionHandler completionHandler,
                    UploadOptions options) {
        File file = new File(filePath);
        if (!file.isFile()) {
            deliver(completionHandler, key, new ResponseInfo(ResponseInfo.InvalidFile, "no such file: " + filePath), null);
            return;
        }
        String url = System.getProperty("qiniu.upload.url", "http://localhost:8080") + "/qiniu/upload";
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("token", token);
        if (key != null) {
            body.addFormDataPart("key", key);
        }
        body.addFormDataPart("file", file.getName(), RequestBody.create(MediaType.parse("application/octet-stream"), file));
        Request request = new Request.Builder().url(url).post(body.build()).build();
        Log.i(TAG, "put " + filePath + " (" + file.length() + " B) key=" + key + " -> " + url);
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliver(completionHandler, key, new ResponseInfo(ResponseInfo.NetworkError, e.toString()), null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String text = response.body().string();
                int code = response.code();
                response.close();
                if (code != 200) {
                    deliver(completionHandler, key, new ResponseInfo(code, text), null);
                    return;
                }
                try {
                    deliver(completionHandler, key, new ResponseInfo(code, null), new JSONObject(text));
                } catch (JSONException e) {
                    deliver(completionHandler, key, new ResponseInfo(code, "not JSON: " + text), null);
                }
            }
        });
    }

    private static void deliver(final UpCompletionHandler handler, final String key, final ResponseInfo info,
                                final JSONObject response) {
        Log.i(TAG, "complete key=" + key + " " + info + " " + response);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                handler.complete(key, info, response);
            }
        });
    }
}
