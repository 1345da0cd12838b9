package com.sellelix.snapemoji.mode;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.sellelix.snapemoji.R;
import com.sellelix.snapemoji.data.MyEmojiFeatureItem;
import com.sellelix.snapemoji.data.MyEmojiItem;
import com.sellelix.snapemoji.data.MyEmojiSearchItem;
import com.sellelix.snapemoji.data.MyEmojiTemplateSearchItem;
import com.sellelix.snapemoji.data.MyEmojiZBTemplate;
import com.sellelix.snapemoji.data.MyStickerItem;
import com.sellelix.snapemoji.flags.AutoLoadSettings;
import com.sellelix.snapemoji.utils.DeviceUtils;
import com.sellelix.snapemoji.utils.ThreadUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * App settings: the config store (setConfig/getConfigValue, kept in SharedPreferences once init
 * has given a context, in memory before), the server address, the SDK keys and share texts, and
 * the helpers that pick which URL of an item to load. Values that the app ships with come from
 * res/values/settings.xml; the SDK keys are placeholders, as the app's other scrubbed keys.
 */
public class AppSettings {

    public interface ResultCallback<T> {
        void onResult(T result);
    }

    public interface Action {
        void execute2();
    }

    private static AppSettings instance = new AppSettings();

    public static AppSettings getInstance() {
        return instance;
    }

    /**
     * Config key of the server address; the default points at this machine.
     */
    public static final String SERVER_URL_KEY = "server_url";
    static final String DEFAULT_SERVER_URL = "http://localhost:8080/";
    static final String BACKUP_SERVER_URL_KEY = "server_url_backup";
    /**
     * Config key of the address a GIF shared to Weibo is posted to; the default is the setting
     * setting_weibo_upload_url.
     */
    public static final String WEIBO_UPLOAD_URL_KEY = "weibo_upload_url";

    /**
     * Files above this size are not loaded on mobile data unless auto-load is on: 5 MB.
     */
    static final int AUTO_LOAD_LIMIT = 5 * 1024 * 1024;

    Context context;
    SharedPreferences preferences;
    final HashMap<String, String> memoryConfig = new HashMap<>();
    /**
     * Regions whose calls go to the backup server after a connection failure.
     */
    final HashMap<String, Boolean> switchedRegions = new HashMap<>();

    private AppSettings() {
    }

    /**
     * Binds the store to the application; a later call with the same application does nothing.
     */
    public void init(Context ctx) {
        if (ctx == null || ctx.getApplicationContext() == context) {
            return;
        }
        context = ctx.getApplicationContext();
        preferences = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
        synchronized (memoryConfig) {
            SharedPreferences.Editor editor = preferences.edit();
            for (String key : memoryConfig.keySet()) {
                editor.putString(key, memoryConfig.get(key));
            }
            editor.apply();
            memoryConfig.clear();
        }
    }

    public void setConfig(String key, String value) {
        if (preferences != null) {
            preferences.edit().putString(key, value).apply();
        } else {
            synchronized (memoryConfig) {
                memoryConfig.put(key, value);
            }
        }
    }

    public String getConfigValue(String key) {
        if (preferences != null) {
            return preferences.getString(key, null);
        }
        synchronized (memoryConfig) {
            return memoryConfig.get(key);
        }
    }

    /**
     * Reads a config value on the IO pool and answers on the main thread.
     */
    public void fetchConfig(final String key, final ResultCallback<String> callback) {
        ThreadUtils.getIoPool().execute(new Runnable() {
            @Override
            public void run() {
                final String value = getConfigValue(key);
                ThreadUtils.runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(value);
                    }
                });
            }
        });
    }

    String getString(int resId, String fallback) {
        return context != null ? context.getString(resId) : fallback;
    }

    ArrayList<String> getStringList(int resId) {
        ArrayList<String> list = new ArrayList<>();
        if (context != null) {
            list.addAll(Arrays.asList(context.getResources().getStringArray(resId)));
        }
        return list;
    }

    // ---- server ----

    /**
     * Address of the app's server, ending with "/": the config value "server_url", or after a
     * connection failure in that region the config value "server_url_backup" when one is set.
     */
    public String getServerUrl(String region) {
        String url = null;
        Boolean switched = switchedRegions.get(region);
        if (switched != null && switched) {
            url = getConfigValue(BACKUP_SERVER_URL_KEY);
        }
        if (TextUtils.isEmpty(url)) {
            url = getConfigValue(SERVER_URL_KEY);
        }
        if (TextUtils.isEmpty(url)) {
            url = DEFAULT_SERVER_URL;
        }
        return url.endsWith("/") ? url : url + "/";
    }

    /**
     * Called on a connection failure: the region's next calls go to the other server.
     */
    public void switchServer(String region) {
        Boolean switched = switchedRegions.get(region);
        switchedRegions.put(region, switched == null || !switched);
    }

    public String getAppVersion() {
        return getString(R.string.setting_app_version, "1.0");
    }

    /**
     * Key that encrypts the saved HTTP config.
     */
    public String getCipherKey() {
        return getString(R.string.config_cipher_key, "config");
    }

    // ---- SDK keys ----

    public String getAdobeClientId() {
        return "YOUR_ADOBE_CLIENT_ID";
    }

    public String getAdobeClientSecret() {
        return "YOUR_ADOBE_CLIENT_SECRET";
    }

    public String getAdobeRedirectUri() {
        return "YOUR_ADOBE_REDIRECT_URI";
    }

    public String[] getAdobeScopes() {
        return new String[]{"email", "profile", "address"};
    }

    public String getWechatAppId() {
        return "YOUR_WECHAT_APP_ID";
    }

    public String getQqAppId() {
        return "YOUR_QQ_APP_ID";
    }

    public String getWeiboAppKey() {
        return "YOUR_WEIBO_APP_KEY";
    }

    public String getWeiboKey() {
        return getWeiboAppKey();
    }

    public String getWeiboUploadUrl() {
        String url = getConfigValue(WEIBO_UPLOAD_URL_KEY);
        return TextUtils.isEmpty(url) ? getString(R.string.setting_weibo_upload_url, null) : url;
    }

    public String getSinaAlternateId() {
        return "YOUR_WEIBO_ACCOUNT_ID";
    }

    public boolean isSinaSdkEnabled() {
        return true;
    }

    public boolean isSharingEnabled() {
        return true;
    }

    // ---- texts, addresses and lists the app ships with ----

    public String getShareSourceText() {
        return getString(R.string.setting_share_source, "");
    }

    public String getShareTitle() {
        return getString(R.string.app_name, "");
    }

    public String getRecommendText() {
        return getString(R.string.setting_recommend_text, "");
    }

    public String getDownloadUrl() {
        return getServerUrl("cn") + "download";
    }

    public String getQrCodeUrl() {
        return getServerUrl("cn") + "download/qr.png";
    }

    public String getCopyright() {
        return getServerUrl("cn") + "copyrights.html";
    }

    public String getPrivacyUrl() {
        return getServerUrl("cn") + "privacy.htm";
    }

    public String getFeedbackEmail() {
        return getString(R.string.setting_feedback_email, "");
    }

    public String getBaiduImageSearchUrl() {
        return getString(R.string.setting_image_search_url, "");
    }

    public String getBaiduInjectScript() {
        return getString(R.string.setting_image_search_inject_js, "");
    }

    public String getBaiduBlockScript() {
        return getString(R.string.setting_image_search_block_js, "");
    }

    public ArrayList<String> getHotExpressionList() {
        return getStringList(R.array.hot_expressions);
    }

    public List<String> getDefaultCategories() {
        return getStringList(R.array.default_categories);
    }

    /**
     * Chat apps in whose foreground the floating widget shows.
     */
    public List<String> getShareTargetPackages() {
        return getStringList(R.array.share_target_packages);
    }

    public int getMaxTemplateCount() {
        return 9;
    }

    public int getMaxStickerCount() {
        return 30;
    }

    public int getAdTextColor() {
        return Color.WHITE;
    }

    public int getAdBgColor() {
        return Color.parseColor("#ff8a00");
    }

    public int getScreenHeight(Context ctx) {
        DisplayMetrics dm = new DisplayMetrics();
        ((WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
        return dm.heightPixels;
    }

    public void showAlert(String title, String message, FragmentActivity activity) {
        new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    /**
     * Deletes the file that the last system share put into the MediaStore, and its row.
     */
    public void deleteShareMedia() {
        String path = getConfigValue("shareMediaStoreUri");
        if (TextUtils.isEmpty(path)) {
            return;
        }
        new File(path).delete();
        if (context != null) {
            context.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    MediaStore.Images.Media.DATA + "=?", new String[]{path});
        }
        setConfig("shareMediaStoreUri", "");
    }

    // ---- which URL of an item to load ----

    static String firstOf(String... urls) {
        for (String url : urls) {
            if (!TextUtils.isEmpty(url)) {
                return url;
            }
        }
        return null;
    }

    /**
     * The full image: the WebP animation when there is one, else the high quality image.
     */
    public String getBestImageUrl(MyEmojiItem item) {
        return firstOf(item.webpUrl, item.hqImageUrl, item.mdImageUrl, item.ldImageUrl);
    }

    /**
     * The image shown first: the WebP preview or the medium image, else the full image.
     */
    public String getPreviewUrl(MyEmojiItem item) {
        return item == null ? null : firstOf(item.webpPreviewUrl, item.mdImageUrl, getBestImageUrl(item));
    }

    /**
     * True when url is a reduced version of the item, so that the full image is still to load.
     */
    public boolean isPreviewOf(MyEmojiItem item, String url) {
        return url != null && !url.equals(getBestImageUrl(item)) && !MyImageManage.getInstance().hasCache(getBestImageUrl(item));
    }

    /**
     * A feature with media shows its first large medium; its preview is the first preview image.
     */
    public String getBestImageUrl(MyEmojiFeatureItem item) {
        if (item.hasMediaList && item.mediaLargeList != null && item.mediaLargeList.size() > 0) {
            return item.mediaLargeList.get(0).resourcUrl;
        }
        return getBestImageUrl((MyEmojiItem) item);
    }

    public String getPreviewUrl(MyEmojiFeatureItem item) {
        if (item.hasMediaList && item.mediaPreviewImageList != null && item.mediaPreviewImageList.size() > 0) {
            return item.mediaPreviewImageList.get(0).resourcUrl;
        }
        return getPreviewUrl((MyEmojiItem) item);
    }

    public boolean isPreviewOf(MyEmojiFeatureItem item, String url) {
        return url != null && !url.equals(getBestImageUrl(item)) && !MyImageManage.getInstance().hasCache(getBestImageUrl(item));
    }

    /**
     * The file to download for a share: the WebP animation or the high quality image.
     */
    public String getHqUrl(MyEmojiItem item) {
        return firstOf(item.webpUrl, item.hqImageUrl);
    }

    /**
     * The GIF or still image that a share hands on, which a WebP download is converted to.
     */
    public String getShareUrl(MyEmojiItem item) {
        return firstOf(item.hqImageUrl, item.mdImageUrl);
    }

    public boolean isWebpResource(MyEmojiItem item, String url) {
        return url != null && url.equals(item.webpUrl);
    }

    public String getTemplateImageUrl(MyEmojiZBTemplate template) {
        return template == null ? null : firstOf(template.imageUrl, template.previewUrl);
    }

    public String getTemplatePreviewUrl(MyEmojiZBTemplate template) {
        return template == null ? null : firstOf(template.previewUrl, template.imageUrl);
    }

    public boolean isTemplatePreview(MyEmojiZBTemplate template, String url) {
        return url != null && !url.equals(getTemplateImageUrl(template));
    }

    public String getTemplateSearchUrl(MyEmojiTemplateSearchItem item) {
        return item == null ? null : firstOf(item.webpUrl, item.imageUrl, item.previewImageUrl);
    }

    public String getSearchImageUrl(MyEmojiSearchItem item) {
        return firstOf(item.webpPreviewUrl, item.mdImageUrl, item.hqImageUrl);
    }

    public String getStickerUrl(MyStickerItem item) {
        return item.imageUrl;
    }

    // ---- sizes ----

    /**
     * Size of the item's full image as text, such as "1.2M" or "350K"; "" when unknown.
     */
    public String getFileSizeText(MyEmojiItem item) {
        String best = getBestImageUrl(item);
        int size = best != null && best.equals(item.webpUrl) ? item.webpFileSize : item.hqFileSizeInBytes;
        return formatSize(size);
    }

    public static String formatSize(int size) {
        if (size <= 0) {
            return "";
        }
        if (size < 1024 * 1024) {
            return (size + 1023) / 1024 + "K";
        }
        return String.format(Locale.US, "%.1fM", size / (1024f * 1024f));
    }

    /**
     * True when the image at url is not cached and may not load on its own: on mobile data, with
     * auto-load off, above the 5 MB limit. The caller then shows the fallback until a tap.
     */
    public boolean needsDownload(String url, String fallbackUrl, int size) {
        if (url == null || MyImageManage.getInstance().hasCache(url) || context == null) {
            return false;
        }
        return !DeviceUtils.isWifiConnected(context) && !AutoLoadSettings.isEnabled()
                && size > AUTO_LOAD_LIMIT;
    }
}
