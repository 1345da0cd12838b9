/*
 * Application entry point. It loads native libraries when the class is first loaded. In onCreate
 * it registers a webp decoder with the GIF library and a volume controller with the video player,
 * then sets up the global image loader with memory and disk caching. It also supplies Adobe client
 * credentials, which are read once from AppSettings into static fields.
 */
package com.sellelix.snapemoji;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.multidex.MultiDexApplication;

import com.facebook.common.soloader.SoLoaderShim;
import com.sellelix.snapemoji.mode.AppSettings;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import fm.jiecao.jcvideoplayer_lib.JCVolumeStoreHolder;

import pl.droidsonroids.gif.DecoderRegistry;

public class SnapApplication extends MultiDexApplication implements com.adobe.creativesdk.foundation.auth.IAdobeAuthClientCredentials {

    static {

        // If a library fails to load, the error is printed and startup continues, so later native
        // calls may still fail.
        try {
            SoLoaderShim.loadLibrary("x264");
            SoLoaderShim.loadLibrary("static-webp");
            SoLoaderShim.loadLibrary("native-lib");
        } catch (Exception | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        DecoderRegistry.getInstance().register("webp", new layout.webp.WebpDecoder());
        JCVolumeStoreHolder.getInstance().setVolumeStore(new layout.JCView.VolumeController());
        initImageLoader();
    }

    private void initImageLoader() {
        ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(getApplicationContext());
        config.threadPriority(3);
        config.denyCacheImageMultipleSizesInMemory();
        config.diskCacheFileNameGenerator(new com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator());
        // This sets a 50 MB disk cache, since 50 * 1024 * 1024 bytes is 52,428,800. Cached files
        // are named by an MD5 hash of the image key.
        config.diskCacheSize(50 * 1024 * 1024);
        // LIFO loads the most recently requested image first, which favours the rows currently on
        // screen.
        config.tasksProcessingOrder(QueueProcessingType.LIFO);
        config.writeDebugLogs();
        config.defaultDisplayImageOptions(createDisplayImageOptions());
        ImageLoader.getInstance().init(config.build());
    }

    /**
     * These options serve as the loader's defaults and can also be passed per request. RGB_565
     * uses 2 bytes per pixel instead of 4, but has no alpha. Each image fades in over 500 ms.
     */
    public static DisplayImageOptions createDisplayImageOptions() {
        return new DisplayImageOptions.Builder()
                .showImageOnLoading(new ColorDrawable(Color.parseColor("#f0f0f0")))
                .resetViewBeforeLoading(true).cacheInMemory(true).cacheOnDisk(true)
                .considerExifParams(true)
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer(500))
                .build();
    }

    /**
     * These fields are static finals, so they are read from AppSettings once, when the class
     * initializes. Later changes to those settings are not seen.
     */
    private static final String clientId = AppSettings.getInstance().getAdobeClientId();
    private static final String clientSecret = AppSettings.getInstance().getAdobeClientSecret();
    private static final String redirectUri = AppSettings.getInstance().getAdobeRedirectUri();
    private static final String[] scopes = AppSettings.getInstance().getAdobeScopes();

    @Override
    public String getClientID() {
        return clientId;
    }

    @Override
    public String getClientSecret() {
        return clientSecret;
    }
}
