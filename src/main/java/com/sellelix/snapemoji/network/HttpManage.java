/*
 * Singleton client for the app's server API, built on OkHttp, Gson and Okio. init must run first:
 * it loads a per-region config file, which is encrypted Gson JSON holding the login token and user
 * data, and it builds the shared client and three thread pools. Each public request method fills
 * query parameters and a Gson TypeToken, then hands off to submitGet or submitPost. Those methods
 * merge concurrent calls that share a string key into one RequestEntry in requestMap, run a single
 * task per key, and fan the result out to every waiting callback through notifySuccess or
 * notifyFailure. An HTTP 401 throttles a logout, logs in again and replays the same entry up to
 * three times. Downloads resume from a ".tmp" file with a Range header and rename it to the final
 * path when complete.
 */
package com.sellelix.snapemoji.network;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.sellelix.snapemoji.data.MyCommentItem;
import com.sellelix.snapemoji.data.MyCommentNoticeItem;
import com.sellelix.snapemoji.data.MyEmojiFeatureItem;
import com.sellelix.snapemoji.data.MyEmojiItem;
import com.sellelix.snapemoji.data.MyEmojiSearchResult;
import com.sellelix.snapemoji.data.MyEmojiSettingsResult;
import com.sellelix.snapemoji.data.MyEmojiTemplate;
import com.sellelix.snapemoji.data.MyEmojiTemplateFeautureReturn;
import com.sellelix.snapemoji.data.MyEmojiTemplateSearchResult;
import com.sellelix.snapemoji.data.MyEmojiZBTemplate;
import com.sellelix.snapemoji.data.MyFeatureResourceTag;
import com.sellelix.snapemoji.data.MyHttpResList;
import com.sellelix.snapemoji.data.MyHttpReturnValue;
import com.sellelix.snapemoji.data.MyStickerItem;
import com.sellelix.snapemoji.data.QiNiuUploadUrlItem;
import com.sellelix.snapemoji.data.TYExternalLoginData;
import com.sellelix.snapemoji.data.TYJsonStatusRes;
import com.sellelix.snapemoji.data.TYLoginReturnData;
import com.sellelix.snapemoji.data.TYLoginReturnDataWithIntGender;
import com.sellelix.snapemoji.data.TYUserPublicInfo;
import com.sellelix.snapemoji.data.UploadInputInfo;
import com.sellelix.snapemoji.mode.AppSettings;
import com.sellelix.snapemoji.utils.DeviceUtils;
import com.sellelix.snapemoji.utils.FileUtils;
import com.sellelix.snapemoji.utils.HashUtils;
import com.sellelix.snapemoji.utils.LifoBlockingDeque;
import com.sellelix.snapemoji.utils.ThreadUtils;
import com.sellelix.snapemoji.utils.XorUtils;
import com.sromku.simple.storage.SimpleStorage;
import com.sromku.simple.storage.Storage;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

/**
 * Created eagerly by the static initializer behind a private constructor. Most fields stay null
 * until init runs.
 */
public class HttpManage {

    /**
     * Content type of every POST body built by postRequest.
     */
    public static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");

    /**
     * Returns the single shared instance. Its client, pools, storage and device fields are only
     * usable after init.
     */
    public static HttpManage getInstance() {
        return instance;
    }

    /**
     * Built when the class loads, so getInstance never returns null.
     */
    private static HttpManage instance = new HttpManage();

    /**
     * Listener for one keyed request. onSuccess and onFailed are scheduled on ThreadUtils' worker
     * pool, and onProgress is posted through ThreadUtils.runOnMainDelayed.
     */
    public interface HttpCallback<T> {

        /**
         * Called for each registered callback when the keyed request parses to a non-null result.
         */
        void onSuccess(T data);

        /**
         * Called when the request fails or is cancelled.
         */
        void onFailed(eTYNetworkStatus status, Exception ex);

        /**
         * Only the download path reports progress here. task is the download URL, and both sizes
         * count bytes including any resumed prefix.
         */
        void onProgress(String task, long totalSize, long completeSize);
    }

    /**
     * The statuses this class itself reports are Ok, Fail, NotFound, NeedLogin, NetworkOff,
     * ParseFailed, ServerReturnErrorCode and UserCancel.
     */
    public enum eTYNetworkStatus {
        Ok,
        Fail,
        NeedRegister,
        FailRegister,
        NeedLogin,
        FailLogin,
        ServerTimeout,
        InternalError,
        NetworkOff,

        /**
         * parse http response json data failed.
         */
        ParseFailed,

        UploadFailed,
        FailedMoveFile,
        UploadAuthExpired,
        EmptyUploadFile,

        ServerReturnErrorCode,
        NeedInitNetwork,

        NotFound,
        /**
         * downloadFile passes this constant's ordinal as the httpCode of MyHttpStatusException on
         * cancellation, so reordering the enum changes that number.
         */
        UserCancel
    }

    /**
     * Persisted through Gson; the field names are the keys of the stored config JSON.
     */
    public static class HttpConfig {
        /**
         * Login result. Its token_type and access_token make the Authorization header, and null
         * means logged out. updateUserInfo overwrites its name, gender and picture.
         */
        public TYLoginReturnData a;
        /**
         * Set to the returned user name on login and cleared on logout.
         */
        public String b;
        /**
         * Set to the userPic of the external login request on login and cleared on logout.
         */
        public String c;
        /**
         * Defaults to true, so a new config counts as anonymous until a non-anonymous login
         * succeeds. Logout sets it back to true.
         */
        public boolean d = true;
        /**
         * 重新登录时候会用到
         */
        public TYExternalLoginData e;
    }

    /**
     * The Context used for storage, asset reads and network-state checks.
     */
    Activity activity;
    /**
     * Guards every read and write of config and lastRefresh. saveConfig also takes it while
     * serializing.
     */
    Object configLock = new Object();
    /**
     * After init returns this is never null, because init and updateUserInfo replace a null with a
     * new HttpConfig.
     */
    HttpConfig config;
    /**
     * 用于节流
     */
    long lastRefresh;
    /**
     * Hashed Android id. It is sent as the deviceid query parameter and used as the anonymous user
     * id.
     */
    String deviceId;
    /**
     * Language code from the default locale, read once in init and sent as lang.
     */
    String lang;
    /**
     * For example "adr <device> <model> <sdk>", built once in init and sent as deviceVersion.
     */
    String deviceInfo;
    /**
     * Created on first use by getGson. Use that method rather than this field.
     */
    com.google.gson.Gson gson;
    /**
     * Internal storage holding the "config" directory and the per-region config file.
     */
    Storage storage;
    /**
     * One OkHttp client shared by every request and download.
     */
    OkHttpClient client;
    /**
     * Core sizes for the list, post and download pools.
     */
    final int twoThreads = 2, oneThread = 1, fourThreads = 4;
    /**
     * Each pool has equal core and max sizes and an unbounded queue, so none grows past its size.
     * listPool queues through LifoBlockingDeque, while the other two use the FIFO order of
     * LinkedBlockingDeque.
     */
    ThreadPoolExecutor listPool, postPool, downloadPool;
    /**
     * Picks the config file name and the server base URL. Category and hot-feature requests also
     * send it as a parameter.
     */
    String region = "cn";

    /**
     * Static cipher key for the config file, set at the start of init.
     */
    static String password;


    /**
     * Sets up everything the request methods need. Call it once before any request, since the
     * pools, client and storage it creates are used without null checks.
     */
    public void init(Activity parent, HttpCallback<TYLoginReturnData> callback) {
        this.activity = parent;
        // The key must be in place before the config file below is decrypted.
        password = nativeGetPassword();
        // Timeouts of 15 seconds apply separately to connect, read and write for every call
        // through this client.
        this.client = new OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).readTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS).retryOnConnectionFailure(true).build();
        lang = Locale.getDefault().getLanguage();
        // For example a device "foo" with model "Bar" on SDK 30 gives "adr foo Bar 30".
        deviceInfo = "adr " + Build.DEVICE + " " + Build.MODEL + " " + Build.VERSION.SDK_INT;
        deviceId = DeviceUtils.getHashedAndroidId(parent);
        storage = SimpleStorage.getInternalStorage(activity);
        // createDirectory runs only when the directory is missing, so repeated init calls leave
        // existing files alone.
        boolean isConfigExist = storage.isDirectoryExists("config");
        if (!isConfigExist) {
            storage.createDirectory("config");
        }
        // With region "cn" the file is "http_config_cn.cfg". Changing region points at a different
        // saved login.
        String cfgFileName = String.format("http_config_%s.cfg", region);
        if (storage.isFileExist("config", cfgFileName)) {
            try {
                // The file holds cipher text. An empty or null read leaves config null, and the
                // fallback below replaces it.
                String base64String = storage.readTextFile("config", cfgFileName);
                if (base64String != null && base64String.length() > 0) {
                    // TextCipher turns the stored text back into the Gson JSON of HttpConfig. A
                    // wrong key or corrupt file throws into the catch.
                    String jsonStr = com.crypto.cipher.TextCipher.decrypt(password, base64String);
                    config = getGson().fromJson(jsonStr, HttpConfig.class);
                }
            } catch (Exception ex) {
                // A file that fails to read or parse is deleted, so the next launch starts from a
                // fresh config instead of failing again.
                try {
                    storage.deleteFile("config", cfgFileName);
                } catch (Exception ignore) {
                }
                Log.e("HttpManage", "initWithContext: failed to read config:" + cfgFileName, ex);
            }
        }
        // From here on, config is never null.
        if (config == null) {
            config = new HttpConfig();
        }
        // Built last, so a request issued before init finishes has no pool. The 60-second
        // keep-alive only affects threads beyond the core size, and these pools have none.
        listPool = new ThreadPoolExecutor(twoThreads, twoThreads, 60L,
                TimeUnit.SECONDS, new LifoBlockingDeque<Runnable>());
        postPool = new ThreadPoolExecutor(oneThread, oneThread, 60L,
                TimeUnit.SECONDS, new LinkedBlockingDeque<Runnable>());
        downloadPool = new ThreadPoolExecutor(fourThreads, fourThreads, 60L,
                TimeUnit.SECONDS, new LinkedBlockingDeque<Runnable>());
    }

    /**
     * Copies the bundled QR image asset into the app's files root. It does nothing when the root
     * path is empty and only prints errors.
     */
    public void copyQrFromAssets() {
        String outputPath = FileUtils.getFilesRoot(activity);
        if (!TextUtils.isEmpty(outputPath)) {
            String filePath = outputPath + "/kaipi_qr.png";
            try {
                InputStream inputStream = activity.getAssets().open("kaipi_qr.png");
                FileUtils.writeStream(filePath, inputStream);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Serializes config under configLock, encrypts it with password and rewrites the region's
     * file. The old file is deleted before the new one is created. If creation then fails, init
     * later finds no file and starts from a new config. Errors are only logged.
     */
    void saveConfig() {
        String cfgFileName = String.format("http_config_%s.cfg", region);
        try {
            synchronized (configLock) {
                if (config != null) {
                    String jsonStr = getGson().toJson(config);
                    if (jsonStr != null && jsonStr.length() > 0) {
                        String base64String = com.crypto.cipher.TextCipher.encrypt(password, jsonStr);
                        if (storage.isFileExist("config", cfgFileName)) {
                            storage.deleteFile("config", cfgFileName);
                        }
                        storage.createFile("config", cfgFileName, base64String);
                    }
                }
            }
        } catch (Exception ex) {
            Log.e("HttpManage", "initWithContext: failed to write config:" + cfgFileName, ex);
        }
    }

    /**
     * Copies name, id, gender and picture out of the login result under the lock. Returns null
     * when nobody is logged in.
     */
    public TYUserPublicInfo getUserPublicInfo() {

        synchronized (configLock) {
            TYUserPublicInfo userPublicInfo = null;
            if (config != null && config.a != null) {
                userPublicInfo = new TYUserPublicInfo();
                userPublicInfo.nickName = config.a.userName;
                userPublicInfo.userId = config.a.userId;
                userPublicInfo.gender = config.a.gender;
                userPublicInfo.userImageUrl = config.a.userPic;
            }
            return userPublicInfo;
        }
    }

    /**
     * Returns config.d. It returns false only while config is still null, before init.
     */
    public boolean isAnonymous() {
        synchronized (configLock) {
            return config != null ? config.d : false;
        }
    }

    /**
     * Clears every login field and marks the config anonymous. It also stamps lastRefresh, so
     * logoutThrottled skips any call in the next 60 seconds.
     */
    public void logout() {
        synchronized (configLock) {
            lastRefresh = System.currentTimeMillis();
            if (config != null) {
                config.a = null;
                config.d = true;
                config.b = null;
                config.c = null;
                config.e = null;
            }
        }
        // Runs outside the lock because saveConfig takes configLock itself.
        saveConfig();
    }

    /**
     * Used before each re-login after a 401. For example, with a logout at time t, a call at t+30
     * s returns without clearing, while one at t+61 s clears the config. Many 401 responses in a
     * burst therefore clear the token once per minute.
     */
    public void logoutThrottled() {
        synchronized (configLock) {
            if (System.currentTimeMillis() - lastRefresh < 60000) {
                return;
            }
            lastRefresh = System.currentTimeMillis();
            if (config != null) {
                config.a = null;
                config.d = true;
                config.b = null;
                config.c = null;
                config.e = null;
            }
        }
        saveConfig();
    }

    /**
     * @return the logged-in user id, or null when not logged in.
     */
    public String getUserId() {
        // Read under the lock because the login task replaces config.a from a pool thread.
        synchronized (configLock) {
            if (config != null && config.a != null) {
                return config.a.userId;
            } else {
                return null;
            }
        }
    }

    /**
     * Adds version, language, device, system-version and network-type entries to the given map,
     * mutating and returning it. null becomes a new map, and these keys overwrite any caller
     * values with the same names.
     */
    HashMap<String, String> addCommonParams(HashMap<String, String> params) {
        if (params == null) {
            params = new HashMap<>();
        }
        params.put("protocolVersion", AppSettings.getInstance().getAppVersion());
        params.put("lang", lang);
        params.put("deviceVersion", deviceInfo);
        params.put("deviceid", deviceId);
        params.put("systemVersion", Build.VERSION.RELEASE);
        params.put("networkType", DeviceUtils.getNetworkType(activity));
        return params;
    }

    /**
     * Builds "url?k1=v1&k2=v2" in HashMap iteration order. Values are Uri.encode'd and keys are
     * not, so "a" -> "x y" gives "url?a=x%20y". A null or empty map returns url unchanged, and url
     * is expected to carry no query yet.
     */
    static String appendQuery(String url, HashMap<String, String> params) {
        if (params != null && params.size() > 0) {
            StringBuilder sb = new StringBuilder();
            for (String key : params.keySet()) {
                if (sb.length() > 0) {
                    sb.append(String.format("&%s=%s", key, Uri.encode(params.get(key))));
                } else {
                    sb.append(String.format("%s=%s", key, Uri.encode(params.get(key))));
                }
            }
            if (sb.length() > 0) {
                url = String.format("%s?%s", url, sb.toString());
            }
        }
        return url;
    }

    /**
     * Same join as appendQuery, but only after addCommonParams has added its six entries, so the
     * result always carries a query string.
     */
    String appendCommonQuery(String url, HashMap<String, String> params) {
        params = addCommonParams(params);
        if (params != null && params.size() > 0) {
            StringBuilder sb = new StringBuilder();
            for (String key : params.keySet()) {
                if (sb.length() > 0) {
                    sb.append(String.format("&%s=%s", key, Uri.encode(params.get(key))));
                } else {
                    sb.append(String.format("%s=%s", key, Uri.encode(params.get(key))));
                }
            }
            if (sb.length() > 0) {
                url = String.format("%s?%s", url, sb.toString());
            }
        }
        return url;
    }

    /**
     * Takes Object so callers can hold returned futures opaquely. Anything other than a Future,
     * including null, is ignored. cancel(true) interrupts the running task but leaves the
     * requestMap entry in place. The next obtainRequest for that key sees the cancelled future and
     * reports UserCancel to its old callbacks.
     */
    public void cancelFuture(Object future) {
        if (future instanceof Future) {
            ((Future) future).cancel(true);
        }
    }

    /**
     * Created lazily without locking, so two racing threads may each build one. Both use the same
     * date pattern.
     */
    com.google.gson.Gson getGson() {
        if (gson != null) {
            return gson;
        } else {
            gson = new com.google.gson.GsonBuilder()
                    .setDateFormat("yyyy-MM-dd'T'HH:mm:ss zzz").create();
            return gson;
        }
    }

    /**
     * Private so getInstance's eager instance stays the only one.
     */
    private HttpManage() {
    }

    /**
     * The key of the saved config comes from a setting.
     */
    private String nativeGetPassword() {
        // Reads the config-file key from AppSettings.
        return AppSettings.getInstance().getCipherKey();
    }

    <T, TResult> TResult postRequest(String url, T data,
                                     HashMap<String, String> params, boolean needEncrypt, Type type) throws
            MyHttpStatusException, Exception {
        // One Gson instance handles both the request body and the response.
        com.google.gson.Gson localGson = getGson();
        String str = localGson.toJson(data);
        // With needEncrypt, the body passes through XorUtils.xorEncrypt, and the response passes
        // through the same call before it is parsed.
        if (needEncrypt) {
            str = XorUtils.xorEncrypt(str);
        }
        // An empty payload is rejected here before any network call.
        byte[] utf8Bytes = str.getBytes("UTF-8");
        if (utf8Bytes == null || utf8Bytes.length < 1) {
            throw new Exception("Failed to convert to utf8 bytes,str:" + str);
        }
        // The relative path is appended to the region's server base, for example base +
        // "api/emoji/like".
        String reqUrl = String.format("%s%s", AppSettings.getInstance().getServerUrl(region), url);
        // Common parameters go into the URL query even though this is a POST.
        reqUrl = appendCommonQuery(reqUrl, params == null ? (new HashMap<String, String>())
                : params);

        Request.Builder builder = new Request.Builder();
        // The header is "token_type access_token", for example "Bearer abc". It is sent only when
        // the token is non-empty, so the first anonymous login goes out without it.
        synchronized (configLock) {
            if (config != null && config.a != null && config.a.access_token != null
                    && config.a.access_token.length() > 0) {
                builder.header("Authorization", String.format("%s %s", config.a.token_type,
                        config.a.access_token));
            }
        }

        RequestBody body = RequestBody.create(JSON_TYPE, utf8Bytes);
        Request request = builder.header("Accept", "application/json,text/html").header("Content-Type",
                "application/json").post(body).url(reqUrl).build();
        // execute blocks, so this must run on a pool thread, as executePost and the login task do.
        Response response = client.newCall(request).execute();
        // Any non-2xx status closes the response and becomes MyHttpStatusException with the HTTP
        // code. The executeX methods turn a 401 into a re-login.
        if (!response.isSuccessful()) {
            response.close();
            throw new MyHttpStatusException(response.code(), response.message());
        }
        str = response.body().string();
        if (needEncrypt) {
            str = XorUtils.xorEncrypt(str);
        }
        // Gson returns null for an empty body. executePost reports that as ParseFailed.
        return localGson.fromJson(str, type);
    }

    /**
     * 获取静态json数据。
     *
     * @param url json数据的地址
     * @return 抓取失败，返回null
     */
    public String getStaticJson(String url, HashMap<String, String> params) {
        // Unlike getJson, this takes a full URL and adds no common parameters or Authorization
        // header.
        String result = null;
        String strUrl = url;
        HashMap<String, String> strParams = params;
        // Allows three attempts. After IOExceptions on each, repeat drops from 3 to 2, then 1,
        // then 0, and the method returns null after the third failure. A non-2xx response returns
        // null at once with no retry.
        int repeat = 3;
        while (true) {
            try {
                // A null map becomes empty, and appendQuery then leaves the URL unchanged.
                if (strParams == null) {
                    strParams = new HashMap<>();
                }
                Request.Builder builder = new Request.Builder();
                // Rebuilt from the original URL on every attempt, so a retry never appends the
                // query twice.
                url = appendQuery(strUrl, strParams);
                Log.d("hahah",url);
                Request request = builder.header("Accept", "application/json,text/html").header("Content-Type",
                        "application/json").url(url).build();
                Response response = client.newCall(request).execute();
                if (response.isSuccessful()) {
                    result = response.body().string();
                } else {
                    response.close();
                }
            } catch (IOException ex) {
                try {
                    ex.printStackTrace();
                    // Waits one second before the next attempt. The catch only guards the sleep
                    // being interrupted.
                    Thread.sleep(1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // only I/O failures are retried
                if (--repeat > 0) {
                    continue;
                }
            }
            return result;
        }
    }

    <TResult> TResult getJson(String url, HashMap<String, String> params, boolean needDecrypt,
                              Type type) throws IOException, MyHttpStatusException,
            java.util.concurrent.TimeoutException, Exception {
        // Delegates with retry 2.
        return getJson(url, params, needDecrypt, type, 2);
    }

    <TResult> TResult getJson(String url, HashMap<String, String> params, boolean needDecrypt,
                              Type type, int retry) throws IOException,
            MyHttpStatusException, java.util.concurrent.TimeoutException, Exception {
        // A retry of 0 throws an Exception with message "Timeout". Any other value goes on to one
        // request.
        if (retry == 0) {
            throw new Exception("Timeout");
        }
        // Builds the URL, common query and Authorization header the same way postRequest does.
        String reqUrl = String.format("%s%s", AppSettings.getInstance().getServerUrl(region), url);
        reqUrl = appendCommonQuery(reqUrl, params == null ? new HashMap<String, String>() : params);
        Request.Builder builder = new Request.Builder();
        synchronized (configLock) {
            if (config != null && config.a != null && config.a.access_token != null
                    && config.a.access_token.length() > 0) {
                builder.header("Authorization", String.format("%s %s", config.a.token_type,
                        config.a.access_token));
            }
        }
        Request request = builder.header("Accept", "application/json,text/html").header("Content-Type",
                "application/json").url(reqUrl).build();
        // Blocking call, so it must run on a pool thread.
        Response response = client.newCall(request).execute();
        // Any non-2xx status becomes MyHttpStatusException with its code, after the response is
        // closed.
        if (!response.isSuccessful()) {
            response.close();
            throw new MyHttpStatusException(response.code(), response.message());
        }
        String resBodyStr = response.body().string();
        // The response body goes through XorUtils.xorEncrypt before Gson parses it.
        if (needDecrypt) {
            resBodyStr = XorUtils.xorEncrypt(resBodyStr);
        }
        return getGson().fromJson(resBodyStr, type);
    }

    /**
     * Second, optional listener for executeGet and executePost. It is called directly on the
     * request thread after the keyed callbacks have been scheduled.
     */
    interface ResultHandler<TResult> {
        void onSuccess(TResult data);

        void onFailed(eTYNetworkStatus netStatus);
    }

    /**
     * Carries an HTTP status code, or UserCancel's ordinal when downloadFile stops on
     * cancellation. The executeX and downloadFile catches tell it apart from other exceptions.
     */
    class MyHttpStatusException extends Exception {

        public MyHttpStatusException(int httpCode, String str) {
            super(str);
            this.httpCode = httpCode;
        }

        public MyHttpStatusException(int httpCode) {
            super("Server return error code");
            this.httpCode = httpCode;
        }

        /**
         * Compared against HttpURLConnection constants such as 401 and 404.
         */
        public int httpCode;
    }

    /**
     * Shared state for one request key. Its fields are read and written while holding the entry's
     * own monitor. The requestMap lock only covers finding and removing entries.
     */
    class RequestEntry {
        /**
         * Task currently serving the key. null means the caller of obtainRequest must submit one
         * and store it.
         */
        public Future future;
        /**
         * When the current attempt started. obtainRequest compares it with its timeout to decide
         * whether a running task is stale.
         */
        public Date startTime;
        /**
         * Counts re-logins after a 401 for this entry. It survives the replays because they reuse
         * the same entry.
         */
        public int retryCount;
        /**
         * Every listener that joined this key. Each one receives the single result or failure.
         */
        public ArrayList<HttpCallback> callbacks = new ArrayList<HttpCallback>();
    }

    /**
     * Maps request keys to their entries. An entry is removed by notifySuccess, notifyFailure or
     * cancelRequest, so the same key later starts a new request.
     */
    HashMap<String, RequestEntry> requestMap = new HashMap<>();

    /**
     * Maps 404 to NotFound and 401 to NeedLogin. Anything else becomes NetworkOff when offline, or
     * ServerReturnErrorCode otherwise, with a message like "Http return error, code:500,msg:...".
     */
    void handleHttpError(MyHttpStatusException exStatus, String key) {
        if (exStatus.httpCode == HttpURLConnection.HTTP_NOT_FOUND) {
            notifyFailure(eTYNetworkStatus.NotFound, new Exception("Not Exist"), key);
        } else if (exStatus.httpCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
            notifyFailure(eTYNetworkStatus.NeedLogin, new Exception("Need login"), key);
        } else {
            if (!DeviceUtils.isNetworkConnected(activity)) {
                notifyFailure(eTYNetworkStatus.NetworkOff, new Exception("Network off"), key);
            } else {
                notifyFailure(eTYNetworkStatus.ServerReturnErrorCode,
                        new Exception("Http return error, code:" + exStatus.httpCode + ",msg:"
                                + exStatus.getMessage()),
                        key);
            }
        }
    }

    /**
     * Copies the callbacks under the entry lock, then reports UserCancel to each on the worker
     * pool, so no callback runs while the lock is held. It does not touch requestMap.
     */
    void notifyCancelled(RequestEntry entry) {
        final ArrayList<HttpCallback> callbacks = new ArrayList<HttpCallback>();
        synchronized (entry) {
            if (entry.callbacks != null && entry.callbacks.size() > 0) {
                callbacks.addAll(entry.callbacks);
            }
        }
        ThreadUtils.getWorkerPool().execute(new Runnable() {
            @Override
            public void run() {
                if (callbacks.size() > 0) {
                    for (HttpCallback obj : callbacks) {
                        obj.onFailed(eTYNetworkStatus.UserCancel, new Exception("User cancel"));
                    }
                }
            }
        });
    }

    /**
     * Removes the entry first, so a late notifySuccess or notifyFailure from the interrupted task
     * finds nothing and fires no second result. An unknown key is ignored.
     */
    void cancelRequest(String key) {
        RequestEntry entry = null;
        synchronized (requestMap) {
            entry = requestMap.remove(key);
            if (entry == null) {
                return;
            }
        }
        Future future = null;
        // Callbacks hear UserCancel before the task is interrupted.
        notifyCancelled(entry);
        synchronized (entry) {
            if (entry.future != null) {
                future = entry.future;
            }
        }
        if (future != null) {
            // Interrupts the task. The download loop also checks isCancelled between chunks.
            future.cancel(true);
        }
    }

    /**
     * Cancels every pending request; their callbacks get UserCancel.
     */
    public void cancelAll() {
        // Works on a snapshot of the keys, because cancelRequest removes entries while the loop
        // runs.
        ArrayList<String> keys;
        synchronized (requestMap) {
            keys = new ArrayList<String>(requestMap.keySet());
        }
        for (String key : keys) {
            cancelRequest(key);
        }
    }

    /**
     * Same as {@link #obtainRequest(String, HttpCallback, int)} with a 30 second timeout.
     */
    RequestEntry obtainRequest(String key, HttpCallback handler) {
        // Used by submitGet and submitPost, so a keyed GET or POST running longer than 30 seconds
        // is replaced by the next caller.
        return obtainRequest(key, handler, 30);
    }

    /**
     * 结果和异常会通过callback发出。
     * A running request older than timeoutSeconds is cancelled.
     */
    RequestEntry obtainRequest(String key, HttpCallback handler, int timeoutSeconds) {
        // Finds or creates the entry under the map lock, so two callers with one key always share
        // one entry.
        RequestEntry entry = null;
        synchronized (requestMap) {
            entry = requestMap.get(key);
            if (entry == null) {
                entry = new RequestEntry();
                requestMap.put(key, entry);
            }
        }
        Future staleFuture = null;
        // There are three cases. A finished or cancelled future left in the map tells its
        // callbacks UserCancel and starts over. A running one older than the timeout is detached
        // and cancelled after the lock is released. Otherwise the new handler simply joins.
        synchronized (entry) {
            if (entry.future != null) {
                if (entry.future.isCancelled() || entry.future.isDone()) {
                    notifyCancelled(entry);
                    entry.callbacks.clear();
                    entry.future = null;
                } else {
                    // Integer seconds are compared. With a timeout of 30, 30999 ms gives 30, which
                    // is not stale, while 31000 ms gives 31, which is stale.
                    long ms = new Date().getTime() - entry.startTime.getTime();
                    if (ms / 1000 > timeoutSeconds) {
                        Log.d("HttpManage", "BeforeHttpRequest: timeout " +
                                ms / 1000 + " s");
                        staleFuture = entry.future;
                        entry.future = null;
                    }
                }
            }
            // Added after any clearing, so the new handler never receives the UserCancel meant for
            // the old ones.
            if (handler != null) {
                entry.callbacks.add(handler);
            }
            // startTime is reset only when no live task remains, so callers joining a running
            // request do not extend its timeout.
            if (entry.future == null) {
                entry.startTime = new Date();
            }
        }
        if (staleFuture != null) {
            // Cancelled outside the entry lock.
            staleFuture.cancel(true);
        }
        // Callers check entry.future. Non-null means they joined a request in flight, and null
        // means they must submit a task and store its future.
        return entry;
    }

    /**
     * Removes the entry, so each key reports one outcome. Each callback then gets onFailed as its
     * own worker-pool task, and exceptions thrown by callbacks are only logged. If cancelRequest
     * already removed the entry, nothing fires.
     */
    void notifyFailure(final eTYNetworkStatus status, final Exception ex, String key) {
        RequestEntry entry = null;
        synchronized (requestMap) {
            entry = requestMap.get(key);
            if (entry != null) {
                requestMap.remove(key);
            }
        }
        if (entry != null) {
            synchronized (entry) {
                for (final HttpCallback obj : entry.callbacks) {
                    ThreadUtils.getWorkerPool().execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                obj.onFailed(status, ex);
                            } catch (Exception e) {
                                Log.e("HttpManage", "run: ", e);
                            }
                        }
                    });
                }
            }
        }
    }

    <T> void notifySuccess(final T result, String key) {
        // Same removal and fan-out as notifyFailure. A missing entry, for example after
        // cancelRequest, is only logged.
        RequestEntry entry = null;
        synchronized (requestMap) {
            entry = requestMap.get(key);
            if (entry != null) {
                requestMap.remove(key);
            }
        }
        if (entry == null) {
            Log.e("HttpManage", "fireOnFinish: null futuretask");
        } else {
            synchronized (entry) {
                for (final HttpCallback obj : entry.callbacks) {
                    ThreadUtils.getWorkerPool().execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                obj.onSuccess(result);
                            } catch (Exception ex) {
                                Log.e("HttpManage", "run: ", ex);
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Writes the new name, gender and picture into the local login data and saves it before
     * contacting the server, so the local copy changes even if the upload fails. A missing login
     * result is created with no token.
     */
    public Future updateUserInfo(TYUserPublicInfo info, HttpCallback<Boolean> callback) {
        synchronized (configLock) {
            if (config == null) {
                config = new HttpConfig();
            }
            if (config.a == null) {
                config.a = new TYLoginReturnData();
            }
            config.a.userName = info.nickName;
            config.a.gender = info.gender;
            config.a.userPic = info.userImageUrl;
        }
        saveConfig();
        HashMap<String, String> params = new HashMap<>(2);
        Type type = new com.google.gson.reflect.TypeToken<Boolean>() {
        }.getType();
        // Uses the fixed key "account.upui". A second call while one is in flight joins it, and
        // only the first call's info is sent.
        return submitPost(postPool, "api/Account/upui", "account.upui", info,
                params, callback, true, type, null);
    }

    public Future loginWithExternal(TYExternalLoginData loginData, HttpCallback<TYLoginReturnData>
            callback) {
        // The provider "deviceanonymous" marks an anonymous login. A null provider throws
        // NullPointerException here.
        final boolean isAnonymous = loginData.provider.equals("deviceanonymous");
        if (!isAnonymous) {
            // Non-anonymous logins carry the device id on the caller's object.
            loginData.anonymousUserId = deviceId;
        }
        // Every login, including the re-logins after a 401, shares this one key, so concurrent
        // attempts collapse into a single request.
        final String key = "login";

        // Uses the 30-second default, so a login hanging past that is cancelled and restarted by
        // the next caller.
        RequestEntry entry = obtainRequest(key, callback);
        if (entry.future != null) {
            return entry.future;
        } else {
            //记录登录请求，延后保存。
            final TYExternalLoginData finalLoginData = loginData.clone();
            Future future = listPool.submit(new Callable<Integer>() {
                public Integer call() {
                    try {
                        // Posted with body and response encoding. The server's integer gender form
                        // is converted by toLoginReturnData.
                        TYLoginReturnDataWithIntGender loginResult =
                                postRequest("api/Account/MyExternalLogin", loginData,
                                        null, true, TYLoginReturnDataWithIntGender.class);
                        if (loginResult != null) {
                            final TYLoginReturnData regularData = loginResult.toLoginReturnData();
                            synchronized (configLock) {
                                if (config == null) {
                                    config = new HttpConfig();
                                }
                                // Config is updated under the lock before any callback runs, so
                                // callbacks and retried requests already see the new token.
                                config.a = regularData;
                                config.d = isAnonymous;
                                config.b = regularData.userName;
                                config.c = loginData.userPic;
                                config.e = finalLoginData;
                            }
                            notifySuccess(regularData, key);
                            // The config file is written one second later on a one-shot Timer
                            // thread that cancels itself. Until then, only memory holds the new
                            // token.
                            final Timer timer = new Timer();
                            timer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    timer.cancel();
                                    saveConfig();
                                }
                            }, 1000);
                        }
                    } catch (MyHttpStatusException exStatus) {
                        // An HTTP error is mapped by handleHttpError, for example 401 to
                        // NeedLogin.
                        handleHttpError(exStatus, key);
                    } catch (InterruptedException ex) {
                        notifyFailure(eTYNetworkStatus.UserCancel, ex, key);
                        Log.e("HttpManage", "loginWithExternalLoginData:cancel", ex);
                    } catch (Exception ex) {
                        // Any other failure reaches every login callback as Fail.
                        Log.e("HttpManage", "loginWithExternalLoginData", ex);
                        notifyFailure(eTYNetworkStatus.Fail, ex, key);
                    }
                    return 0;
                }
            });

            synchronized (entry) {
                // Stored so later callers of obtainRequest with key "login" join this task.
                entry.future = future;
            }

            return future;
        }
    }

    <T, TResult> void executeGet(final RequestEntry entry, final String url, final String key,
                                 final HashMap<String, String> params, final HttpCallback<TResult>
                                         callback,
                                 final boolean needDecrypt, final Type type, final
                                 ResultHandler<TResult> handler) {
        // Fetches and parses, then reports to the keyed callbacks before the optional handler.
        try {
            TResult result = getJson(url, params, needDecrypt, type);
            if (result != null) {
                notifySuccess(result, key);
                if (handler != null) {
                    handler.onSuccess(result);
                }
            } else {
                // A body that parses to null, such as an empty one, is reported as ParseFailed.
                notifyFailure(eTYNetworkStatus.ParseFailed, new Exception("Parse fail, return " +
                        "null"), key);
                if (handler != null) {
                    handler.onFailed(eTYNetworkStatus.ParseFailed);
                }
            }
        } catch (MyHttpStatusException exStatus) {
            // The post-increment lets retryCount values 0, 1 and 2 through, so three re-logins are
            // tried. On the fourth 401 the count is 3, and handleHttpError reports NeedLogin.
            if (exStatus.httpCode == HttpURLConnection.HTTP_UNAUTHORIZED && ((entry.retryCount)++) < 3) {
                // Clears the token so that login() actually logs in again, since it returns the
                // stored result right away whenever a token exists. Within 60 seconds of the last
                // logout the token survives, login reports it at once and the request replays with
                // it. retryCount bounds that loop.
                logoutThrottled();
                login(new HttpCallback<TYLoginReturnData>() {
                    @Override
                    public void onProgress(String task, long totalSize, long completeSize) {

                    }

                    @Override
                    public void onSuccess(TYLoginReturnData data) {
                        // The replay runs on the worker thread that delivered the login result,
                        // not on the original pool, and reuses the same entry and key.
                        executeGet(entry, url, key, params, callback, needDecrypt, type, handler);
                    }

                    @Override
                    public void onFailed(eTYNetworkStatus status, Exception ex) {
                        // If the re-login fails, the original request fails with NetworkOff or
                        // Fail.
                        ex.printStackTrace();
                        if (!DeviceUtils.isNetworkConnected(activity)) {
                            notifyFailure(eTYNetworkStatus.NetworkOff, new Exception("Network off"), key);
                        } else {
                            Log.e("HttpManage", "loginWithExternalLoginData", ex);
                            notifyFailure(eTYNetworkStatus.Fail, ex, key);
                            if (handler != null) {
                                handler.onFailed(eTYNetworkStatus.Fail);
                            }
                        }
                    }
                });
            } else {
                // A non-401 status, or a 401 after the retries are spent.
                handleHttpError(exStatus, key);
                if (handler != null) {
                    handler.onFailed(eTYNetworkStatus.ServerReturnErrorCode);
                }
            }
        } catch (java.net.ConnectException exConnecting) {
            // When the device is online, a refused connection makes AppSettings switch the server
            // for this region before reporting Fail. Later requests then use whatever base URL
            // getServerUrl returns.
            if (!DeviceUtils.isNetworkConnected(activity)) {
                notifyFailure(eTYNetworkStatus.NetworkOff, new Exception("Network off"), key);
            } else {
                AppSettings.getInstance().switchServer(region);
                notifyFailure(eTYNetworkStatus.Fail, exConnecting, key);
            }
            if (handler != null) {
                handler.onFailed(eTYNetworkStatus.Fail);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // Parse errors, timeouts and other I/O failures end up here, reported as NetworkOff
            // when offline and Fail otherwise.
            if (!DeviceUtils.isNetworkConnected(activity)) {
                notifyFailure(eTYNetworkStatus.NetworkOff, new Exception("Network off"), key);
            } else {
                Log.e("HttpManage", "doGetHttpReqForAutoLogin", ex);
                notifyFailure(eTYNetworkStatus.Fail, ex, key);
            }
            if (handler != null) {
                handler.onFailed(eTYNetworkStatus.Fail);
            }
        }
    }

    <T, TResult> Future submitGet(final ThreadPoolExecutor pool, final String url,
                                  final String key, final HashMap<String, String> params,
                                  final HttpCallback<TResult> callback,
                                  final boolean needDecrypt, final Type type, final
                                  ResultHandler<TResult> handler) {
        // Registers the callback under the key with the 30-second stale timeout.
        final RequestEntry entry = obtainRequest(key, callback);
        // A request is already running for this key. The caller gets its future and waits for the
        // shared result.
        if (entry.future != null) {
            return entry.future;
        } else {
            // executeGet reports through the callbacks, and the Integer result is only a
            // placeholder for Callable.
            Future future = pool.submit(new Callable<Integer>() {
                public Integer call() {
                    executeGet(entry, url, key, params, callback, needDecrypt, type, handler);
                    return 0;
                }
            });
            // Another caller may have stored a future for the same key between obtainRequest and
            // here. In that case this task is cancelled and theirs is returned, so only one task
            // serves a key.
            synchronized (entry) {
                if (entry.future == null) {
                    entry.future = future;
                } else {
                    future.cancel(true);
                    future = entry.future;
                }
            }
            return future;
        }
    }

    <T, TResult> void executePost(final RequestEntry entry, final String url, final String key,
                                  final T data, final HashMap<String, String> params,
                                  final HttpCallback<TResult> callback,
                                  final boolean needDecrypt, final Type type, final
                                  ResultHandler<TResult> handler) {
        // Same flow as executeGet, but the body is POSTed, and a refused connection falls into the
        // generic catch without switching servers.
        try {
            TResult result = postRequest(url, data, params, needDecrypt, type);
            if (result != null) {
                notifySuccess(result, key);
                if (handler != null) {
                    handler.onSuccess(result);
                }
            } else {
                notifyFailure(eTYNetworkStatus.ParseFailed, new Exception("Parse fail, return " +
                        "null"), key);
                if (handler != null) {
                    handler.onFailed(eTYNetworkStatus.ParseFailed);
                }
            }
        } catch (MyHttpStatusException exStatus) {
            // The same three-replay limit after a 401 as executeGet, sharing entry.retryCount.
            if (exStatus.httpCode == HttpURLConnection.HTTP_UNAUTHORIZED && ((entry.retryCount)++) < 3) {
                logoutThrottled();
                login(new HttpCallback<TYLoginReturnData>() {
                    @Override
                    public void onProgress(String task, long totalSize, long completeSize) {

                    }

                    @Override
                    public void onSuccess(TYLoginReturnData loginResult) {
                        // Replayed on the thread that delivered the login result, with the same
                        // data and entry.
                        executePost(entry, url, key, data, params, callback, needDecrypt, type,
                                handler);
                    }

                    @Override
                    public void onFailed(eTYNetworkStatus status, Exception ex) {
                        if (!DeviceUtils.isNetworkConnected(activity)) {
                            notifyFailure(eTYNetworkStatus.NetworkOff, new Exception("Network off"),
                                    key);
                        } else {
                            Log.e("HttpManage", "loginWithExternalLoginData", ex);
                            notifyFailure(eTYNetworkStatus.Fail, ex, key);
                            if (handler != null) {
                                handler.onFailed(eTYNetworkStatus.Fail);
                            }
                        }
                    }
                });
            } else {
                handleHttpError(exStatus, key);
                if (handler != null) {
                    handler.onFailed(eTYNetworkStatus.ServerReturnErrorCode);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // Offline failures report NetworkOff. Online failures report Fail and also tell the
            // handler.
            if (!DeviceUtils.isNetworkConnected(activity)) {
                notifyFailure(eTYNetworkStatus.NetworkOff, new Exception("Network off"), key);
            } else {
                Log.e("HttpManage", "doPostForAutoLogin", ex);
                notifyFailure(eTYNetworkStatus.Fail, ex, key);
                if (handler != null) {
                    handler.onFailed(eTYNetworkStatus.Fail);
                }
            }
        }
    }

    <T, TResult> Future submitPost(final ThreadPoolExecutor pool, final String url,
                                   final String key, final T data, final HashMap<String, String>
                                           params,
                                   final HttpCallback<TResult> callback, final boolean needDecrypt,
                                   final Type type, final
                                   ResultHandler<TResult> handler) {
        // Registers the callback and joins any request already running for the key.
        final RequestEntry entry = obtainRequest(key, callback);
        if (entry.future != null) {
            return entry.future;
        } else {
            // The POST runs on the given pool, and its Integer result is only a placeholder for
            // Callable.
            Future future = pool.submit(new Callable<Integer>() {
                public Integer call() {
                    executePost(entry, url, key, data, params, callback, needDecrypt, type, handler);
                    return 0;
                }
            });
            // Keeps one task per key. If another future was stored first, this one is cancelled
            // and that one is returned.
            synchronized (entry) {
                if (entry.future == null) {
                    entry.future = future;
                } else {
                    future.cancel(true);
                    future = entry.future;
                }
            }
            return future;
        }
    }

    /**
     * There are three outcomes. A stored token is handed to the callback on the worker pool and
     * null is returned. Otherwise stored external login data that has an access token is replayed.
     * Otherwise an anonymous login is made.
     */
    public Future login(HttpCallback<TYLoginReturnData> callback) {
        TYExternalLoginData loginData = null;
        synchronized (configLock) {
            if (config == null || config.a == null || TextUtils.isEmpty(config.a.access_token)) {
                if (config != null) {
                    loginData = config.e;
                    // stored external login data is only reused when it has an access token
                    if (loginData != null && TextUtils.isEmpty(loginData.accessToken)) {
                        loginData = null;
                    }
                }
            } else {
                if (callback != null) {
                    // Captured under the lock, so the callback gets the result as it was at that
                    // moment.
                    final TYLoginReturnData current = config.a;
                    ThreadUtils.getWorkerPool().execute(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(current);
                        }
                    });
                }
                // No request is made, so callers must accept a null future.
                return null;
            }
        }
        Future future = null;
        if (loginData != null) {
            // The wrapper lets callback be null, and it forwards success and failure unchanged.
            future = loginWithExternal(loginData, new HttpCallback<TYLoginReturnData>() {
                @Override
                public void onProgress(String task, long totalSize, long completeSize) {

                }

                @Override
                public void onSuccess(TYLoginReturnData data) {
                    if (callback != null) {
                        callback.onSuccess(data);
                    }
                }

                @Override
                public void onFailed(eTYNetworkStatus status, Exception ex) {
                    if (callback != null) {
                        callback.onFailed(status, ex);
                    }
                }
            });
        } else {
            //register anonymous
            future = loginAnonymous(callback);
        }
        return future;

    }

    /**
     * Builds device-bound anonymous credentials and logs in with them. Any exception while
     * building them is logged and returns null.
     */
    public Future loginAnonymous(HttpCallback<TYLoginReturnData> callback) {
        try {
            Future future;
            TYExternalLoginData loginData = new TYExternalLoginData();
            loginData.provider = "deviceanonymous";
            loginData.userId = deviceId;
            loginData.userNick = "anonymous";
            // For device id "abc" this gives "deviceanonymousabc" before hashing.
            loginData.accessToken = String.format("%s%s", loginData.provider, loginData.userId);
            // The token is the hash of provider plus device id, so the same device always presents
            // the same anonymous credentials.
            loginData.accessToken = HashUtils.hashString(loginData.accessToken);
            future = loginWithExternal(loginData, callback);
            return future;
        } catch (Exception ex) {
            Log.e("HttpManage", "loginAnonymous", ex);
            return null;
        }
    }

    /**
     * The region argument is sent as "cregion". The key "emoji.setting" ignores both stamp and
     * region, so concurrent calls with different arguments share the first call's result.
     */
    public Future getSettings(final long updateTime, String region, HttpCallback<MyEmojiSettingsResult> handler) {
        HashMap<String, String> params = new HashMap<>(2);
        // The timestamp is sent as a decimal string, for example 1700000000000 as "1700000000000".
        params.put("stamp", String.format("%d", updateTime));
        params.put("cregion", region);
        Type type = new com.google.gson.reflect.TypeToken<MyEmojiSettingsResult>() {
        }.getType();
        return submitGet(postPool, "api/emoji/setting", "emoji.setting", params, handler, true, type, null);
    }

    /**
     * The key includes resId, so likes on different resources run in parallel. A second toggle on
     * the same resource while the first is in flight joins it, and its isLike is not sent.
     */
    public Future likeResource(String resId, boolean isLike, HttpCallback<MyHttpReturnValue<Integer>> callback) {
        HashMap<String, String> params = new HashMap<>(2);
        params.put("resid", resId);
        params.put("isLike", isLike ? "true" : "false");
        Type type = new com.google.gson.reflect.TypeToken<MyHttpReturnValue<Integer>>() {
        }.getType();
        return submitGet(postPool, "api/emoji/like", "emoji.like." + resId, params, callback, true, type, null);
    }

    /**
     * Keyed per resource like likeResource, and sent through the single-thread postPool.
     */
    public Future favoriteResource(String resId, boolean isFavorite, HttpCallback<TYJsonStatusRes> callback) {
        HashMap<String, String> params = new HashMap<>(2);
        params.put("resid", resId);
        params.put("isFavorite", isFavorite ? "true" : "false");
        Type type = new com.google.gson.reflect.TypeToken<TYJsonStatusRes>() {
        }.getType();
        return submitGet(postPool, "api/emoji/favorte", "emoji.favorte." + resId, params, callback, true, type, null);
    }

    /**
     * The target "to" is not part of the key, so two shares of one resource in flight collapse
     * into the first.
     */
    public Future shareResource(String resId, String to, HttpCallback<TYJsonStatusRes> callback) {
        HashMap<String, String> params = new HashMap<>(2);
        params.put("resid", resId);
        params.put("to", to);
        Type type = new com.google.gson.reflect.TypeToken<TYJsonStatusRes>() {
        }.getType();
        return submitGet(postPool, "api/emoji/share", "emoji.share." + resId, params, callback, true, type, null);
    }

    /**
     * Keyed per resource, with the response parsed as TYJsonStatusRes.
     */
    public Future deleteResource(String resId, HttpCallback<TYJsonStatusRes> callback) {
        HashMap<String, String> params = new HashMap<>(1);
        params.put("resid", resId);
        Type type = new com.google.gson.reflect.TypeToken<TYJsonStatusRes>() {
        }.getType();
        return submitGet(postPool, "api/emoji/delete", "emoji.delete." + resId, params, callback, true, type, null);
    }

    public Future fetchNothing(String resid, HttpCallback<TYJsonStatusRes> callback) {

        return null;
    }

    /**
     * The emoji is sent as a one-element JSON array, keyed by its resId so repeat uploads of one
     * item join.
     */
    public Future uploadEmoji(MyEmojiItem emoji, HttpCallback<TYJsonStatusRes> callback) {
        HashMap<String, String> params = new HashMap<>(2);
        params.put("authcode", "YOUR_UPLOAD_AUTH_CODE");
        Type type = new com.google.gson.reflect.TypeToken<TYJsonStatusRes>() {}.getType();
        String key = String.format("emoji.uploademoji.%s", emoji.resId);
        ArrayList<MyEmojiItem> data = new ArrayList<>();
        data.add(emoji);
        return submitPost(postPool, "api/emoji/phoneUpload", key, data, params, callback, true, type, null);
    }

    /**
     * Same pattern as uploadEmoji: a one-element array keyed by the template's resId.
     */
    public Future uploadTemplate(MyEmojiTemplate tmplate, HttpCallback<TYJsonStatusRes> callback) {
        HashMap<String, String> params = new HashMap<>(2);
        params.put("authcode", "YOUR_UPLOAD_AUTH_CODE");
        Type type = new com.google.gson.reflect.TypeToken<TYJsonStatusRes>() {}.getType();
        String key = String.format("emojitemp.uploadtemplate.%s", tmplate.resId);
        ArrayList<MyEmojiTemplate> data = new ArrayList<>();
        data.add(tmplate);
        return submitPost(postPool, "api/emojitemp/phoneUpload", key, data, params, callback, true, type, null);
    }

    /**
     * Runs on listPool, unlike the other single-resource actions.
     */
    public Future getShareResource(String resId, HttpCallback<MyHttpReturnValue<String>> handler) {
        HashMap<String, String> params = new HashMap<>(1);
        params.put("resid", resId);
        Type type = new com.google.gson.reflect.TypeToken<MyHttpReturnValue<String>>() {
        }.getType();
        return submitGet(listPool, "api/emoji/shareresource", "emoji.shareresource." + resId, params, handler, true, type, null);
    }

    /**
     * The language goes into the "region" parameter. The key leaves out the stamp, so calls that
     * differ only in stamp share one request.
     */
    public Future getFeatureList(String deviceLang, long updateTime, HttpCallback<MyHttpResList<MyEmojiFeatureItem>> handler) {
        HashMap<String, String> params = new HashMap<>(4);
        params.put("region", deviceLang);
        params.put("stamp", String.format("%d", updateTime));
        String key = String.format("emoji.featurelist5.%s", deviceLang);
        Type type = new com.google.gson.reflect.TypeToken<MyHttpResList<MyEmojiFeatureItem>>() {
        }.getType();
        return submitGet(listPool, "api/emoji/featurelist5", key, params, handler, true, type, null);
    }

    /**
     * Both bucket ids are in the key, so each history window is its own request.
     */
    public Future getRecentHistory(String deviceLang, long prevId, long nextId, HttpCallback<MyHttpResList<MyEmojiFeatureItem>> handler) {
        HashMap<String, String> params = new HashMap<>(4);
        params.put("region", deviceLang);
        params.put("prevbucketId", String.format("%d", prevId));
        params.put("nextbucketId", String.format("%d", nextId));
        String key = String.format("emoji.rhistory.%s.%d.%d", deviceLang, prevId, nextId);
        Type type = new com.google.gson.reflect.TypeToken<MyHttpResList<MyEmojiFeatureItem>>() {
        }.getType();
        return submitGet(listPool, "api/emoji/rhistory", key, params, handler, true, type, null);
    }

    /**
     * A page is identified by language, start and count. The stamp is sent but not keyed.
     */
    public Future getTemplateFeatureList(String deviceLang, long updateTime, int startIndex, int count,
                                         HttpCallback<MyHttpResList<MyEmojiTemplateFeautureReturn>> handler) {
        HashMap<String, String> params = new HashMap<>(4);
        params.put("region", deviceLang);
        params.put("stamp", String.format("%d", updateTime));
        params.put("from", String.format("%d", startIndex));
        params.put("count", String.format("%d", count));
        String key = String.format("emoji.featurelist2.%s.%d.%d", deviceLang, startIndex, count);
        Type type = new com.google.gson.reflect.TypeToken<MyHttpResList<MyEmojiTemplateFeautureReturn>>() {}.getType();
        return submitGet(listPool, "api/emojitemp/featurelist2", key, params, handler, true, type, null);
    }

    /**
     * "catagory" is the server's parameter name, and tag is always empty. A page key looks like
     * "emoji.hotlist2.<category>.0.20".
     */
    public Future getHotList(String category, int startIndex, int count, long updateTime, HttpCallback<MyHttpResList<MyEmojiItem>> handler) {
        HashMap<String, String> params = new HashMap<>(5);
        params.put("catagory", category);
        params.put("tag", "");
        params.put("stamp", String.format("%d", updateTime));
        params.put("from", String.format("%d", startIndex));
        params.put("count", String.format("%d", count));
        String key = String.format("emoji.hotlist2.%s.%d.%d", category, startIndex, count);
        Type type = new com.google.gson.reflect.TypeToken<MyHttpResList<MyEmojiItem>>() {
        }.getType();
        return submitGet(listPool, "api/emoji/hotlist2", key, params, handler, true, type, null);
    }

    /**
     * Sends the field region but leaves it out of the key, so only start and count tell pages
     * apart.
     */
    public Future getHotFeatureList(int startIndex, int count, long updateTime, HttpCallback<MyHttpResList<MyEmojiFeatureItem>> handler) {

        HashMap<String, String> params = new HashMap<>(5);
        params.put("stamp", String.format("%d", updateTime));
        params.put("from", String.format("%d", startIndex));
        params.put("count", String.format("%d", count));
        params.put("region", region);
        String key = String.format("emoji.hotfeaturelist.%d.%d", startIndex, count);
        Type type = new com.google.gson.reflect.TypeToken<MyHttpResList<MyEmojiFeatureItem>>() {
        }.getType();
        return submitGet(listPool, "api/emoji/hotfeaturelist", key, params, handler, true, type, null);

    }

    /**
     * Same paging and keying scheme as getHotList, for templates.
     */
    public Future getHotTemplateList(String category, int startIndex, int count, long updateTime,
                                     HttpCallback<MyHttpResList<MyEmojiTemplate>> handler) {
        HashMap<String, String> params = new HashMap<>(5);
        params.put("catagory", category);
        params.put("tag", "");
        params.put("stamp", String.format("%d", updateTime));
        params.put("from", String.format("%d", startIndex));
        params.put("count", String.format("%d", count));
        String key = String.format("emojitemp.hotlist.%s.%d.%d", category, startIndex, count);
        Type type = new com.google.gson.reflect.TypeToken<MyHttpResList<MyEmojiTemplate>>() {
        }.getType();
        return submitGet(listPool, "api/emojitemp/hotlist", key, params, handler, true, type, null);
    }

    /**
     * Same paging and keying scheme, for stickers.
     */
    public Future getHotStickerList(String category, int startIndex, int count, long updateTime,
                                    HttpCallback<MyHttpResList<MyStickerItem>> handler) {
        HashMap<String, String> params = new HashMap<>(5);

        params.put("catagory", category);
        params.put("tag", "");
        params.put("stamp", String.format("%d", updateTime));
        params.put("from", String.format("%d", startIndex));
        params.put("count", String.format("%d", count));
        String key = String.format("sticker.hotlist2.%s.%d.%d", category, startIndex, count);
        Type type = new com.google.gson.reflect.TypeToken<MyHttpResList<MyStickerItem>>() {
        }.getType();
        return submitGet(listPool, "api/sticker/hotlist2", key, params, handler, true, type, null);
    }

    /**
     * Same paging and keying scheme, for the ZB templates' hotlistalldata endpoint.
     */
    public Future getHotZBTemplateList(String category, int startIndex, int count, long updateTime,
                                       HttpCallback<MyHttpResList<MyEmojiZBTemplate>> handler) {
        HashMap<String, String> params = new HashMap<>(5);
        params.put("catagory", category);
        params.put("tag", "");
        params.put("stamp", String.format("%d", updateTime));
        params.put("from", String.format("%d", startIndex));
        params.put("count", String.format("%d", count));
        String key = String.format("emojizbtemp.hotlistalldata.%s.%d.%d", category, startIndex, count);
        Type type = new com.google.gson.reflect.TypeToken<MyHttpResList<MyEmojiZBTemplate>>() {
        }.getType();
        return submitGet(listPool, "api/emojizbtemp/hotlistalldata", key, params, handler, true, type, null);
    }

    /**
     * The newest-first counterpart of getHotList, with the same keying.
     */
    public Future getNewList(String category, int startIndex, int count, long updateTime, HttpCallback<MyHttpResList<MyEmojiItem>>
            handler) {
        HashMap<String, String> params = new HashMap<>(5);
        params.put("catagory", category);
        params.put("tag", "");
        params.put("stamp", String.format("%d", updateTime));
        params.put("from", String.format("%d", startIndex));
        params.put("count", String.format("%d", count));
        String key = String.format("emoji.newlist.%s.%d.%d", category, startIndex, count);
        Type type = new com.google.gson.reflect.TypeToken<MyHttpResList<MyEmojiItem>>() {}.getType();
        return submitGet(listPool, "api/emoji/newlist", key, params, handler, true, type, null);
    }

    /**
     * POSTs the whole comment, keyed by its resId. Only common parameters go in the query.
     */
    public Future addComment(MyCommentItem myComment, HttpCallback<Boolean> handler) {
        HashMap<String, String> params = new HashMap<>(5);
        String key = String.format("emoji.addcomment.%s", myComment.resId);
        Type type = new com.google.gson.reflect.TypeToken<Boolean>() {}.getType();
        return submitPost(postPool, "api/emoji/addcomment", key, myComment,
                params, handler, true, type, null);
    }

    /**
     * First cancels any pending addComment whose key was built from this same id, so its callbacks
     * get UserCancel. Then it requests removal.
     */
    public Future removeComment(String commentId, HttpCallback<Boolean> handler) {
        HashMap<String, String> params = new HashMap<>(5);
        params.put("resid", commentId);
        cancelRequest(String.format("emoji.addcomment.%s", commentId));
        String key = String.format("emoji.rmvcomment.%s", commentId);
        Type type = new com.google.gson.reflect.TypeToken<Boolean>() {}.getType();
        return submitGet(postPool, "api/emoji/rmvcomment", key, params, handler, true, type, null);
    }

    /**
     * Pages are keyed by resource, start and count, and the stamp is not keyed.
     */
    public Future getHotComments(String emojiId, int startIndex, int count, long updateTime, HttpCallback<MyHttpResList<MyCommentItem>>
            handler) {
        HashMap<String, String> params = new HashMap<>(5);
        params.put("resid", emojiId);
        params.put("stamp", String.format("%d", updateTime));
        params.put("from", String.format("%d", startIndex));
        params.put("count", String.format("%d", count));
        String key = String.format("emoji.feature.hotcomments.%s.%d.%d", emojiId, startIndex, count);
        Type type = new com.google.gson.reflect.TypeToken<MyHttpResList<MyCommentItem>>() {}.getType();
        return submitGet(listPool, "api/emoji/hotcmmts", key, params, handler, true, type, null);
    }

    /**
     * Same keying as getHotComments, for newest comments.
     */
    public Future getNewComments(String emojiId, int startIndex, int count, long updateTime, HttpCallback<MyHttpResList<MyCommentItem>>
            handler) {
        HashMap<String, String> params = new HashMap<>(5);
        params.put("resid", emojiId);
        params.put("stamp", String.format("%d", updateTime));
        params.put("from", String.format("%d", startIndex));
        params.put("count", String.format("%d", count));
        String key = String.format("emoji.feature.newcomments.%s.%d.%d", emojiId, startIndex, count);
        Type type = new com.google.gson.reflect.TypeToken<MyHttpResList<MyCommentItem>>() {}.getType();
        return submitGet(listPool, "api/emoji/newcmmts", key, params, handler, true, type, null);
    }

    /**
     * Fixed key, so concurrent count requests share one call.
     */
    public Future getCommentReminderCount(long updateTime, HttpCallback<MyHttpReturnValue<Integer>> handler) {
        HashMap<String, String> params = new HashMap<>(4);
        params.put("stamp", String.format("%d", updateTime));
        String key = String.format("emoji.feature.commentreminderscnt");
        Type type = new com.google.gson.reflect.TypeToken<MyHttpReturnValue<Integer>>() {}.getType();
        return submitGet(postPool, "api/emoji/commentreminderscnt", key, params, handler, true, type, null);
    }

    /**
     * Fixed key like the reminder count, but run on listPool.
     */
    public Future getCommentNotices(long updateTime, HttpCallback<MyHttpResList<MyCommentNoticeItem>> handler) {
        HashMap<String, String> params = new HashMap<>(4);
        params.put("stamp", String.format("%d", updateTime));
        String key = String.format("emoji.feature.noticecmmts");
        Type type = new com.google.gson.reflect.TypeToken<MyHttpResList<MyCommentNoticeItem>>() {
        }.getType();
        return submitGet(listPool, "api/emoji/commentreminders", key, params, handler, true, type, null);
    }

    /**
     * Keyed per comment. A second like or unlike in flight for the same comment joins the first.
     */
    public Future likeComment(String commentId, boolean isLike, HttpCallback<MyHttpReturnValue<Integer>> handler) {
        Log.d("HttpManage", "likeComment: commentId=" + commentId + ",isLike=" + isLike);
        HashMap<String, String> params = new HashMap<>(2);
        params.put("commentid", commentId);
        params.put("isLike", isLike ? "true" : "false");
        Type type = new com.google.gson.reflect.TypeToken<MyHttpReturnValue<Integer>>() {
        }.getType();
        return submitGet(postPool, "api/emoji/likecomment", "emojicomment.like." + commentId, params, handler, true, type, null);
    }


    /**
     * Same paging and keying scheme, for newest templates.
     */
    public Future getNewTemplateList(String category, int startIndex, int count, long updateTime, HttpCallback<MyHttpResList<MyEmojiTemplate>>
            handler) {
        HashMap<String, String> params = new HashMap<>(5);
        params.put("catagory", category);
        params.put("tag", "");
        params.put("stamp", String.format("%d", updateTime));
        params.put("from", String.format("%d", startIndex));
        params.put("count", String.format("%d", count));
        String key = String.format("emojitemp.newlist.%s.%d.%d", category, startIndex, count);
        Type type = new com.google.gson.reflect.TypeToken<MyHttpResList<MyEmojiTemplate>>() {
        }.getType();
        return submitGet(listPool, "api/emojitemp/newlist", key, params, handler, true, type, null);
    }

    /**
     * Same paging and keying scheme, for newest stickers.
     */
    public Future getNewStickerList(String category, int startIndex, int count, long updateTime,
                                    HttpCallback<MyHttpResList<MyStickerItem>> handler) {
        HashMap<String, String> params = new HashMap<>(5);
        params.put("catagory", category);
        params.put("tag", "");
        params.put("stamp", String.format("%d", updateTime));
        params.put("from", String.format("%d", startIndex));
        params.put("count", String.format("%d", count));
        String key = String.format("mysticker.newlist2.%s.%d.%d", category, startIndex, count);
        Type type = new com.google.gson.reflect.TypeToken<MyHttpResList<MyStickerItem>>() {
        }.getType();
        return submitGet(listPool, "api/sticker/newlist2", key, params, handler, true, type, null);
    }

    /**
     * The key prefix "emojizbtemp.squarelist" differs from the endpoint name. Keys only need to be
     * unique among requests.
     */
    public Future getNewZBTemplateList(String category, int startIndex, int count, long updateTime,
                                       HttpCallback<MyHttpResList<MyEmojiZBTemplate>>
                                               handler) {

        HashMap<String, String> params = new HashMap<>(5);
        params.put("catagory", category);
        params.put("tag", "");
        params.put("stamp", String.format("%d", updateTime));
        params.put("from", String.format("%d", startIndex));
        params.put("count", String.format("%d", count));
        String key = String.format("emojizbtemp.squarelist.%s.%d.%d", category, startIndex, count);
        Type type = new com.google.gson.reflect.TypeToken<MyHttpResList<MyEmojiZBTemplate>>() {}.getType();
        return submitGet(listPool, "api/emojizbtemp/newlistalldata", key, params, handler, true, type, null);
    }

    /**
     * Keyed per region, so each region's category list is fetched once at a time.
     */
    public Future getEmojiCategories(HttpCallback<List<String>> handler) {
        HashMap<String, String> params = new HashMap<>();
        params.put("region", region);
        String key = "emoji.catagories." + region;
        Type type = new com.google.gson.reflect.TypeToken<List<String>>() {
        }.getType();
        return submitGet(listPool, "api/emoji/catagories", key, params, handler, true, type, null);
    }

    /**
     * Template categories, keyed per region in the same way.
     */
    public Future getTemplateCategories(HttpCallback<List<String>> handler) {
        HashMap<String, String> params = new HashMap<>();
        params.put("region", region);
        String key = "emojitemp.catagories." + region;
        Type type = new com.google.gson.reflect.TypeToken<List<String>>() {
        }.getType();
        return submitGet(listPool, "api/emojitemp/catagories", key, params, handler, true, type, null);
    }

    /**
     * ZB template categories, keyed per region.
     */
    public Future getZBTemplateCategories(HttpCallback<List<String>> handler) {
        HashMap<String, String> params = new HashMap<>();
        params.put("region", region);
        String key = "emojizbtemp.catagories." + region;
        Type type = new com.google.gson.reflect.TypeToken<List<String>>() {
        }.getType();
        return submitGet(listPool, "api/emojizbtemp/catagories", key, params, handler, true, type, null);
    }

    /**
     * Sticker categories, keyed per region.
     */
    public Future getStickerCategories(HttpCallback<List<String>> handler) {
        HashMap<String, String> params = new HashMap<>();
        params.put("region", region);
        String key = "sticker.catagories." + region;
        Type type = new com.google.gson.reflect.TypeToken<List<String>>() {}.getType();
        return submitGet(listPool, "api/sticker/catagories", key, params, handler, true, type, null);
    }

    /**
     * A null category becomes "", giving the key "emoji.featuretags." and an empty catagory
     * parameter.
     */
    public Future getFeatureTags(String category, long updateTime, HttpCallback<MyHttpResList<MyFeatureResourceTag>>
            handler) {
        HashMap<String, String> params = new HashMap<>();
        if (category == null) {
            category = "";
        }
        params.put("catagory", category);
        params.put("stamp", String.format("%d", updateTime));
        String key = "emoji.featuretags." + category;
        Type type = new com.google.gson.reflect.TypeToken<MyHttpResList<MyFeatureResourceTag>>() {
        }.getType();
        return submitGet(listPool, "api/emoji/featuretags", key, params, handler, true, type, null);
    }

    /**
     * The URL itself is the key, and the stamp is not part of it.
     */
    public Future getEmojiSuggestions(long updateTime, HttpCallback<MyHttpResList<String>> handler) {
        HashMap<String, String> params = new HashMap<>();
        params.put("stamp", String.format("%d", updateTime));
        Type type = new com.google.gson.reflect.TypeToken<MyHttpResList<String>>() {
        }.getType();
        return submitGet(postPool, "api/emoji/suggestkeywords", "api/emoji/suggestkeywords", params, handler, true, type, null);
    }

    /**
     * Same scheme as getEmojiSuggestions, for templates.
     */
    public Future getTemplateSuggestions(long updateTime, HttpCallback<MyHttpResList<String>> handler) {
        HashMap<String, String> params = new HashMap<>();
        params.put("stamp", String.format("%d", updateTime));
        Type type = new com.google.gson.reflect.TypeToken<MyHttpResList<String>>() {
        }.getType();
        return submitGet(postPool, "api/emojitemp/suggestkeywords", "api/emojitemp/suggestkeywords", params, handler, true, type, null);
    }

    /**
     * Same scheme, for ZB templates.
     */
    public Future getZBTemplateSuggestions(long updateTime, HttpCallback<MyHttpResList<String>> handler) {
        HashMap<String, String> params = new HashMap<>();
        params.put("stamp", String.format("%d", updateTime));
        Type type = new com.google.gson.reflect.TypeToken<MyHttpResList<String>>() {
        }.getType();
        return submitGet(postPool, "api/emojizbtemp/suggestkeywords", "api/emojizbtemp/suggestkeywords", params, handler, true, type, null);
    }

    /**
     * The URL is the key, so one emoji search runs at a time. Calling cancelRequest first drops
     * the previous search: its callbacks get UserCancel, its task is interrupted, and the new
     * search starts fresh.
     */
    public Future searchEmoji(String keyword, int includecata, String pre, HttpCallback<MyEmojiSearchResult> handler) {
        String url = "api/emoji/search";
        HashMap<String, String> params = new HashMap<>();
        params.put("keyword", keyword);
        params.put("includecata", String.format("%d", includecata));
        // A null prefix is sent as an empty string.
        params.put("preh", pre == null ? "" : pre);
        Type type = new com.google.gson.reflect.TypeToken<MyEmojiSearchResult>() {
        }.getType();
        cancelRequest(url);
        return submitGet(listPool, url, url, params, handler, true, type, null);
    }

    /**
     * Same replace-the-previous-search scheme as searchEmoji. An empty or null prefix is sent as
     * "".
     */
    public Future searchTemplate(String keyword, int includecata, String pre, HttpCallback<MyEmojiTemplateSearchResult> handler) {
        String url = "api/emojitemp/search";
        HashMap<String, String> params = new HashMap<>();
        params.put("keyword", keyword);
        params.put("includecata", String.format("%d", includecata));
        params.put("preh", TextUtils.isEmpty(pre) ? "" : pre);
        Type type = new com.google.gson.reflect.TypeToken<MyEmojiTemplateSearchResult>() {
        }.getType();
        cancelRequest(url);
        return submitGet(listPool, url, url, params, handler, true, type, null);
    }

    /**
     * Same replace-the-previous-search scheme. A null start is sent as "".
     */
    public Future searchTemplateOneKey(String keyword, String start, HttpCallback<MyEmojiTemplateSearchResult> handler) {
        String url = "api/emojitemp/searchonekey";
        HashMap<String, String> params = new HashMap<>();
        params.put("keyword", keyword);
        params.put("start", start == null ? "" : start);
        Type type = new com.google.gson.reflect.TypeToken<MyEmojiTemplateSearchResult>() {
        }.getType();
        cancelRequest(url);
        return submitGet(listPool, url, url, params, handler, true, type, null);
    }

    /**
     * Byte counter shared between the download loop, which increments it, and the progress timer,
     * which samples it.
     */
    public class ProgressHolder {
        public long bytes = 0;
    }

    /**
     * Copies the callbacks under the entry lock and posts one onProgress round through
     * runOnMainDelayed with zero delay. Nothing is posted when entry is null or has no callbacks.
     */
    void notifyProgress(long totalLen, long received, RequestEntry entry, final String task) {
        if (entry != null) {
            final ArrayList<HttpCallback> callbacks = new ArrayList<HttpCallback>();
            synchronized (entry) {
                if (entry.callbacks != null && entry.callbacks.size() > 0) {
                    callbacks.addAll(entry.callbacks);
                }
            }
            if (callbacks.size() > 0) {
                ThreadUtils.runOnMainDelayed(new Runnable() {
                    @Override
                    public void run() {
                        for (HttpCallback obj : callbacks) {
                            if (obj != null) {
                                obj.onProgress(task, totalLen, received);
                            }
                        }
                    }
                }, 0L);
            }
        }
    }

    /**
     * Reports the outcome as a status instead of throwing. Ok means the file was renamed into
     * place. NotFound and the other statuses leave any ".tmp" data behind, except after a 416.
     */
    eTYNetworkStatus downloadFile(String url, String savedFile) {
        Log.d("HttpManage", "doDownloadFile: url=" + url
                + ";savedfile=" + savedFile);
        eTYNetworkStatus netStatus = eTYNetworkStatus.Ok;
        BufferedSink sink = null;
        File newFile = null;
        Response response = null;
        Timer timer = null;
        try {
            // Partial data lives in "<savedFile>.tmp". If it exists, the download resumes by
            // appending from its length.
            newFile = new File(savedFile + ".tmp");
            long offset = 0;
            boolean resume = false;
            if (newFile.exists()) {
                offset = newFile.length();
                resume = true;
                sink = Okio.buffer(Okio.appendingSink(newFile));
            } else {
                sink = Okio.buffer(Okio.sink(newFile));
            }
            Request request = null;
            if (resume) {
                // A 10240-byte tmp file gives "bytes=10240-".
                String range = String.format("bytes=%d-", offset);
                Log.d("HttpManage", "doDownloadFile: Range:" + range);
                request = new Request.Builder().url(url).header("Range", range).build();
            } else {
                request = new Request.Builder().url(url).build();
            }
            response = client.newCall(request).execute();
            // A 200 reply to a Range request carries the whole file, so the tmp file is reopened
            // to overwrite from zero. A 206 keeps appending.
            if (resume && response.code() == HttpURLConnection.HTTP_OK) {
                sink.close();
                sink = Okio.buffer(Okio.sink(newFile));
                offset = 0;
            }
            final long originBytes = offset;
            if (!response.isSuccessful()) {
                int httpCode = response.code();
                // 404 is returned as NotFound without an exception.
                if (httpCode == 404) {
                    netStatus = eTYNetworkStatus.NotFound;
                } else if (httpCode == 416) {
                    if (newFile != null && newFile.exists()) {
                        newFile.delete();
                    }
                    throw new MyHttpStatusException(httpCode, response.message());
                } else {
                    throw new MyHttpStatusException(httpCode, response.message());
                }
            } else {
                ResponseBody resourceBody = response.body();
                // For example, 10240 resumed bytes plus a 5000-byte body gives a total of 15240.
                // OkHttp reports -1 when the length is unknown.
                final long total = originBytes + resourceBody.contentLength();
                BufferedSource source = resourceBody.source();
                RequestEntry entry = null;
                // downloadFileAsync uses the URL as the key, so the same string finds the entry
                // here.
                synchronized (requestMap) {
                    entry = requestMap.get(url);
                }
                if (entry != null) {
                    synchronized (entry) {
                        // A cancelled task stops before reading. The exception maps to
                        // ServerReturnErrorCode below.
                        if (entry.future != null && entry.future.isCancelled()) {
                            throw new MyHttpStatusException(eTYNetworkStatus.UserCancel.ordinal(), "user cancel");
                        }
                    }
                }
                final ProgressHolder progress = new ProgressHolder();
                progress.bytes = originBytes;
                // A resumed download reports its starting byte count right away.
                if (progress.bytes > 0) {
                    notifyProgress(total, progress.bytes, entry, url);
                }
                final RequestEntry finalEntry = entry;
                timer = new Timer();
                // Every 500 ms, progress is reported only if bytes moved since the last report.
                timer.schedule(new TimerTask() {
                    long last = 0;

                    @Override
                    public void run() {
                        if (last != progress.bytes) {
                            notifyProgress(total, progress.bytes, finalEntry, url);
                            last = progress.bytes;
                        }
                    }
                }, 500, 500);
                while (true) {
                    // Reads at most 4096 bytes into the sink's buffer. -1 marks the end of the
                    // body.
                    long count = source.read(sink.buffer(), 4096);
                    if (count == -1) {
                        break;
                    }
                    progress.bytes += count;
                    // Flushed each chunk, so the tmp file length matches what was received if the
                    // download stops.
                    sink.flush();
                    // Checked after every chunk, so cancel(true) stops the loop within one read.
                    if (entry != null) {
                        synchronized (entry) {
                            if (entry.future != null && entry.future.isCancelled()) {
                                throw new MyHttpStatusException(eTYNetworkStatus.UserCancel.ordinal(), "user cancel");
                            }
                        }
                    }
                }
                // The timer stops before the final total/total report, so no later tick reports
                // less.
                timer.cancel();
                timer.purge();
                notifyProgress(total, total, entry, url);
                sink.flush();
                sink.close();
                // Set to null so the finally block does not close the sink again.
                sink = null;
                //存成功，改名！
                newFile.renameTo(new File(savedFile));
            }
        } catch (MyHttpStatusException ex) {
            // Covers both HTTP failures and the cancellation signal.
            netStatus = eTYNetworkStatus.ServerReturnErrorCode;
            ex.printStackTrace();
        } catch (Exception e) {
            // I/O failures end here. The tmp file is kept, so the next attempt resumes.
            netStatus = eTYNetworkStatus.Fail;
            e.printStackTrace();
        } finally {
            // Runs on every path, stopping the progress timer and releasing the sink and response.
            if (timer != null) {
                timer.cancel();
            }
            try {
                if (sink != null) {
                    sink.close();
                }
                if (response != null) {
                    response.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return netStatus;
    }

    /**
     * The key ends in the current time in milliseconds, so separate calls never join each other
     * unless they fall in the same millisecond.
     */
    public Future getQiniuUploadUrls(ArrayList<UploadInputInfo> items,
                                     HttpCallback<List<QiNiuUploadUrlItem>> handler) {
        HashMap<String, String> params = new HashMap<>();
        Type type = new com.google.gson.reflect.TypeToken<List<QiNiuUploadUrlItem>>() {
        }.getType();
        String siteAddr = "api/res/qiniutoken";
        String key = "api/res/qiniutoken" + System.currentTimeMillis();
        return submitPost(listPool, siteAddr, key, items, params, handler, true, type, null);
    }

    /**
     * Keys the download by URL and uses an Integer.MAX_VALUE timeout, so a running download is
     * never treated as stale and later callers for the same URL join it.
     */
    public Future downloadFileAsync(final String url, final String savedFile,
                                    HttpCallback<String> handler) {
        final RequestEntry entry = obtainRequest(url, handler, Integer.MAX_VALUE);
        Future future;
        if (entry.future != null) {
            future = entry.future;
        } else {
            future = downloadPool.submit(new Callable<Integer>() {
                public Integer call() {
                    // The loop runs while repeat >= 0, and each retryable failure sleeps 5 seconds
                    // then decrements. Attempts run at 3, 2, 1 and 0, so four attempts in all
                    // before Fail is reported.
                    int repeat = 3;
                    try {
                        do {
                            eTYNetworkStatus netStatus = downloadFile(url, savedFile);
                            if (netStatus == eTYNetworkStatus.Ok) {
                                // Success hands the saved path to every joined callback.
                                notifySuccess(savedFile, url);
                                return 0;
                            } else if (netStatus == eTYNetworkStatus.NotFound) {
                                notifyFailure(eTYNetworkStatus.NotFound, new Exception("Not found"), url);
                                return 0;
                            } else if (!DeviceUtils.isNetworkConnected(activity)) {
                                notifyFailure(eTYNetworkStatus.NetworkOff, new Exception("No network"), url);
                                return 0;
                            } else {
                                // A cancelled task returns without notifying, because
                                // cancelRequest already told the callbacks.
                                if (entry.future != null && entry.future.isCancelled()) {
                                    return -1;
                                } else {
                                    // cancel(true) interrupts this sleep. The catch below only
                                    // prints it, and no callback is notified from here.
                                    Thread.sleep(5000);
                                }
                                --repeat;
                            }
                        } while (repeat >= 0);
                        notifyFailure(eTYNetworkStatus.Fail, new Exception("Failed to download"), url);
                    } catch (Exception exCanceled) {
                        exCanceled.printStackTrace();
                    }
                    return 0;
                }
            });
            // Keeps one download per URL. A future stored first by another caller wins, and this
            // one is cancelled.
            synchronized (entry) {
                if (entry.future == null) {
                    entry.future = future;
                } else {
                    future.cancel(true);
                    future = entry.future;
                }
            }
        }
        return future;
    }

    /**
     * Downloads the QR image into the files root and blocks the calling thread on get() until the
     * download task ends, so it must not run on the main thread.
     */
    public static void downloadQrCode(final Context context) {
        //下载二维码图片,在应用根目录下。
        HttpManage instance = HttpManage.getInstance();
        // Same target path as copyQrFromAssets, so either one fills the same file.
        String savedFile = FileUtils.getFilesRoot(context) + "/kaipi_qr.png";
        try {
            instance.downloadFileAsync("http://www.vendor-site.example/%E4%BA%8C%E7%BB%B4%E7%A0%81.png", savedFile, new HttpCallback<String>() {
                @Override
                public void onProgress(String task, long totalSize, long completeSize) {

                }

                @Override
                public void onSuccess(String data) {
                    Log.d("HttpManage", "onFinish: ");
                }

                @Override
                public void onFailed(eTYNetworkStatus status, Exception ex) {
                    ex.printStackTrace();
                    Log.d("HttpManage", "OnFailed," + status, ex);
                }
            }).get();
            // inSampleSize 4 decodes the saved file at a quarter of its width and height.
            BitmapFactory.Options options=new BitmapFactory.Options();
            options.inSampleSize=4;
            BitmapFactory.decodeFile(savedFile,options);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean isHttpUrl(String path) {
        return path.substring(0, 4).toLowerCase().equals("http");
    }
}
