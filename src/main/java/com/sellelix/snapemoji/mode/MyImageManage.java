/*
 * Loads emoji images for display and converts animated images between formats, as a process-wide
 * singleton that must be given a Context through setContext before any resource, cache-directory
 * or broadcast work. The load methods pass a URL to DataLayer.downloadFile, decode the downloaded
 * file on the IO pool into a GifDrawable or BitmapDrawable, and post the result to an
 * ImageLoadListener on the main thread. Cache size reporting and clearing walk the images
 * directory from FileUtils. MP4 export runs in three steps (begin, add each frame, commit) that
 * share a numeric handle keyed into a static map of jcodec encoders, while GIF export goes through
 * the JDK image writer.
 */
package com.sellelix.snapemoji.mode;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.common.internal.Preconditions;
import com.sellelix.snapemoji.R;
import com.sellelix.snapemoji.data.MyEmojiItem;
import com.sellelix.snapemoji.gifmaker.MyGifMaker;
import com.sellelix.snapemoji.network.HttpManage;
import com.sellelix.snapemoji.utils.BitmapUtils;
import com.sellelix.snapemoji.utils.DeviceUtils;
import com.sellelix.snapemoji.utils.FileTypeDetector;
import com.sellelix.snapemoji.utils.FileUtils;
import com.sellelix.snapemoji.utils.MyJNIBitmapDebug;
import com.sellelix.snapemoji.utils.ThreadUtils;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifDecoder;

public class MyImageManage {
    /**
     * Created eagerly when the class loads, so the memory cache exists before setContext is
     * called.
     */
    static MyImageManage instance = new MyImageManage();

    final String logTag = "ImageManage";
    Context context;

    /**
     * Only read by convertWebpToGif, which passes null on when this is unset.
     */
    MyJNIBitmapDebug bitmapDebug;

    public static MyImageManage getInstance() {
        return instance;
    }

    private MyImageManage() {
        // Get max available VM memory, exceeding this amount will throw an OutOfMemory exception
        // Stored in kilobytes as LruCache takes an int in its constructor
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

        // One eighth of the heap limit in kilobytes: a 256 MB limit gives 262144 / 8 = 32768,
        // counted in the units sizeOf returns.
        final int cacheSize = maxMemory / 8;

        memCache = new LruCache<String, byte[]>(cacheSize) {
            @Override
            protected int sizeOf(String key, byte[] value) {
                // The cache evicts least-recently-used entries once the sum of these sizes passes
                // the capacity set above.
                return sizeOfBytes(key, value);
            }

            protected int sizeOfBytes(String key, byte[] value) {
                // An entry's size is the length of its byte array.
                return value.length;
            }
        };
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Byte arrays keyed by string, bounded by the capacity computed in the constructor.
     */
    LruCache<String, byte[]> memCache;

    /**
     * Checks DataLayer's file cache, not memCache, so an entry counts only once its file has been
     * downloaded.
     */
    public boolean hasCache(String key) {
        return DataLayer.getInstance().fileExistsInCache(key);
    }

    /**
     * Sums the byte lengths of the files directly inside the images directory, not of subdirectory
     * contents, and formats the total for display.
     */
    public String getCacheSizeText() {
        String sizeString = "";
        String cachePath = FileUtils.getImagesDir(context);

        // With no images directory, or no listing of it, the empty string is returned, the same as
        // a small cache.
        if (cachePath == null) {
            return sizeString;
        }

        File cacheDir = new File(cachePath);
        File[] files = cacheDir.listFiles();
        if (files == null) {
            return sizeString;
        }

        ArrayList<File> cachedFiles = new ArrayList<>(Arrays.asList(files));
        double cacheSize = 0;

        for (File file : cachedFiles) {
            cacheSize += file.length();
        }

        // Sizes above 1 MB are shown in MB, rounded half-up to two places. 1572864 bytes gives
        // 1.5, and since a double is printed, the text is "1.5MB" rather than "1.50MB".
        if (cacheSize > 1024 * 1024) {
            double M = new BigDecimal(cacheSize / (1024 * 1024)).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
            sizeString = M + "MB";
        } else if (cacheSize > 1024) {
            double K = new BigDecimal(cacheSize / (1024)).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
            // Between 1 KB and 1 MB the text is set only above 100 KB. For example 51200 bytes
            // gives 50.0 KB and the method returns "", as it does for 1024 bytes or fewer.
            if (K > 100) {
                sizeString = K + "KB";
            }
        }

        return sizeString;
    }

    /**
     * True once the images directory holds at least 1024 bytes in total, the same threshold
     * getCacheSizeText uses for its KB branch.
     */
    public boolean hasCacheData() {
        String cachePath = FileUtils.getImagesDir(context);
        File cacheDir = new File(cachePath);
        ArrayList<File> cachedFiles = new ArrayList<>(Arrays.asList(cacheDir.listFiles()));

        double cacheSize = 0;

        for (File file : cachedFiles) {
            cacheSize += file.length();
        }

        // Dividing by 1024 and comparing with 1 is the same test as total >= 1024 bytes.
        if (cacheSize / 1024 >= 1) {
            return true;
        }
        return false;
    }

    /**
     * Receives the end of clearCache on the main thread.
     */
    public static interface CleanCallback{
        void onCleaned();
    }

    /**
     * Deletes stale files from the images directory on the worker pool, then reports to callback
     * on the main thread and sends a local broadcast. When there is too little cached data,
     * nothing is deleted and no broadcast is sent, but the callback still runs.
     */
    public void clearCache(final CleanCallback callback){
        if(hasCacheData()){
            ThreadUtils.getWorkerPool().execute(new Runnable() {
                // These field initializers run when the Runnable is constructed, so the directory
                // is listed on the caller's thread before the task is queued. Files added
                // afterwards are not seen by this run.
                String cachePath = FileUtils.getImagesDir(context);
                File cacheDir = new File(cachePath);
                ArrayList<File> cachedFiles = new ArrayList<>(Arrays.asList(cacheDir.listFiles()));

                @Override
                public void run() {
                    for(int i = 0; i<cachedFiles.size(); i++) {
                        try {
                            File file = cachedFiles.get(i);
                            // Only files DataLayer judges stale temporary files are removed, so
                            // other cached images survive a clear.
                            if (DataLayer.getInstance().isStaleTempFile(file))
                                file.delete();
                        }
                        catch (Exception e){
                            // A failure on one file is logged and the loop goes on with the next.
                            Log.e("ImageManage", "cleanExpiredImageOnLowSpace: ", e);
                        }
                    }

                    try {
                        // The callback is posted to the main thread rather than run here on the
                        // worker.
                        if (null != callback) {
                            ThreadUtils.runOnMain(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onCleaned();
                                }
                            });
                        }
                        // Sent after the callback is posted, but the callback may run before or
                        // after the broadcast is delivered.
                        sendCleanFinishBroadcast();

                    }catch (Exception e){
                        Log.e("ImageManage", "send finish delete local broadcast failed.");
                    }
                }
            });
        }
        else{
            // The callback still fires when the cache is already small, so callers can rely on
            // onCleaned after every clearCache call.
            if(null!=callback){
                ThreadUtils.runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        callback.onCleaned();
                    }
                });
            }
        }
    }

    /**
     * Local broadcast within this process: listeners registered with LocalBroadcastManager for
     * this action get DELETE_CACHE_OK set to true. This needs a non-null context.
     */
    private void sendCleanFinishBroadcast() {
        Intent intent = new Intent("DELETE_CACAHE_FINISH_EVENT");
        intent.putExtra("DELETE_CACHE_OK", true);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Loads a drawable resource off the main thread and hands it to listener on the main thread,
     * with key and filePath both null.
     */
    public void loadAssetDrawable(final int resId, final ImageLoadListener listener) {
        String key = "assets_" + resId;

        ThreadUtils.getIoPool().execute(new Runnable() {
            @Override
            public void run() {
                // Runs on the IO pool, so context must already be set when the task runs, not just
                // when it is queued.
                final Drawable drawable = context.getResources().getDrawable(resId);

                if (listener != null) {
                    ThreadUtils.runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            // The listener is checked again inside the main-thread task as well as
                            // before posting.
                            if (listener != null) {
                                listener.onLoaded(null, null, drawable);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Same flow as loadAssetDrawable, with the fixed failedload resource.
     */
    public void loadFailedPlaceholder(final ImageLoadListener listener) {
        ThreadUtils.getIoPool().execute(new Runnable() {
            @Override
            public void run() {
                final Drawable drawable = context.getResources().getDrawable(R.drawable.failedload);
                if (listener != null) {
                    ThreadUtils.runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onLoaded(null, null, drawable);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * In the load methods here, onLoaded and decode-time onFailed2 calls are posted to the main
     * thread. Download failures call onFailed2 from whichever thread DataLayer uses for onFailed,
     * and onProgress2 likewise.
     */
    public static interface ImageLoadListener {
        void onLoaded(String key, String filePath, Drawable drawable);

        void onProgress2(String filePath, float progress);

        void onFailed2(String key, Exception e, Drawable drawable);
    }

    /**
     * Builds a new drawable from the failedload resource on every call. It is passed along with
     * each failure.
     */
    Drawable getFailedDrawable() {
        return context.getResources().getDrawable(R.drawable.failedload);
    }

    /**
     * Passes the item's preview URL to DataLayer.downloadFile with a null callback.
     */
    public void removeItem(MyEmojiItem item) {
        String key = AppSettings.getInstance().getPreviewUrl(item);
        DataLayer.getInstance().downloadFile(key, null);
    }

    /**
     * Hands url straight to DataLayer.cancelTask.
     */
    public void removeFromCache(Object url) {
        DataLayer.getInstance().cancelTask(url);
    }

    /**
     * Converts sizeDp to pixels for this device and asks BitmapUtils for a file decoded to suit a
     * square of that many pixels.
     */
    public BitmapDrawable loadScaledBitmapDrawable(String path, int sizeDp) {
        int size = DeviceUtils.dpToPx(sizeDp, context);
        Bitmap bitmap = BitmapUtils.decodeFileScaled(path, size, size);
        // A failed decode throws IllegalStateException here instead of returning a drawable
        // without a bitmap. The load methods catch this and report it through onFailed2.
        Preconditions.checkState(bitmap != null);
        return new BitmapDrawable(context.getResources(), bitmap);
    }


    final int thumbnailSize = 256;

    final int fallbackSize = 200;

    /**
     * Downloads key through DataLayer and decodes it at a memory-aware size. The returned task
     * object is whatever DataLayer.downloadFile gives back for this download.
     */
    public
    Object loadImageWithFallback(final String key, String extension, final String tag, final ImageLoadListener listener) {
        // A null or empty key throws IllegalArgumentException before any download starts.
        Preconditions.checkArgument(key != null && key.length() > 0);

        // The URL's own extension wins, and the extension argument is used only when the URL has
        // none. For example "a/b.gif" with "png" gives "gif".
        final String ext = TextUtils.isEmpty(FileUtils.getFileExtension(key)) ? extension : FileUtils.getFileExtension(key);
        final String cacheFileName;
            cacheFileName = DataLayer.cacheKeyFromUrl(key) ;
        // The callback's methods run on DataLayer's threads. Decoding is moved onto the IO pool in
        // onDownloaded.
        Object task = DataLayer.getInstance().downloadFile(key, new DataLayer.LoadCallback() {

            @Override
            public void onFinish(Object obj, int netId) {
                onDownloaded((String) obj, netId);
            }


            public void onDownloaded(final String cacheFile, int netId) {

                // Prefer the type detected from the downloaded file over the URL's extension
                final String cacheExt = FileTypeDetector.getExtension(cacheFile);
                // When detection fails, the URL-based ext decides, so a file served as WebP under
                // a .gif URL is still opened with the "webp" decoder.
                final String finalExt = cacheExt != null ? cacheExt: ext;
                ThreadUtils.getIoPool().execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Drawable drawable;
                            int size;

                            // An animated GIF that GifDrawable cannot open is retried as a still
                            // image at 256 dp, or 128 dp on a low-memory device.
                            if (finalExt.equals("gif")) {
                                try {
                                    drawable = new GifDrawable(cacheFile, "gif");
                                } catch (Exception e) {
                                    Log.e(logTag, "Run:", e);
                                    if (!DeviceUtils.isLowMemory(context)) size = 256; else size = 128;
                                    drawable = loadScaledBitmapDrawable(cacheFile, size);
                                }
                            } else if (finalExt.equals("webp")) {
                                // WebP goes through the same GIF library with its "webp" format,
                                // with no still-image fallback, so a failure here falls to the
                                // outer catch.
                                drawable = new GifDrawable(cacheFile, "webp");
                            } else {
                                // Any other type is decoded as a still bitmap, halved to 128 dp
                                // when the device reports low memory.
                                if (DeviceUtils.isLowMemory(context)) size = 128; else size = 256;
                                drawable = loadScaledBitmapDrawable(cacheFile, size);
                            }
                            // The drawable is copied into a final local so the main-thread
                            // Runnable can capture it.
                            if (listener != null) {
                                final Drawable finalDrawable = drawable;
                                ThreadUtils.runOnMain(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onLoaded(key, cacheFile, finalDrawable);
                                    }
                                });
                            }
                        } catch (Exception e) {
                            Log.e(logTag, "onCreateView:", e);

                            // On any decode failure, the downloaded file is deleted before the
                            // listener hears of the failure.
                            if (cacheFile != null) {
                                FileUtils.deleteFile(cacheFile);
                            }
                            if (listener != null) {
                                ThreadUtils.runOnMain(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onFailed2(key, e, getFailedDrawable());
                                    }
                                });
                            }
                        }
                    }
                });
            }

            // Download failures reach the listener directly, without being posted to the main
            // thread, and no file is deleted.
            @Override
            public void onFailed(HttpManage.eTYNetworkStatus status, Exception e, int netId) {
                if (listener != null) {
                    listener.onFailed2(key, e, getFailedDrawable());
                }
            }

            @Override
            public void onProgress(String progressKey, long totalSize, long finishedSize, int netId) {
                // A zero or negative total would make the ratio Infinity or NaN, so no progress is
                // reported then.
                if (totalSize > 0) {
                    float progress = (float) finishedSize / (float) totalSize;
                    Log.e(logTag, "rate is:" + progress);
                    // Progress is capped at 1: 1200 of a 1000-byte total gives 1.2, reported as
                    // 1.0.
                    if (progress > 1) {
                        Log.e(logTag, "onProgress: rate > 1"+ 1.0F);
                        progress = 1.0F;
                    }
                    if (listener != null)
                        listener.onProgress2(progressKey,  progress);
                }
                else {
                    Log.e(logTag, "onProgress: total <= 0"+totalSize);
                }
            }
        });
        return task;
    }

    /**
     * Same download and callback flow as loadImageWithFallback, but the type comes only from the
     * URL or argument and stills are decoded at full size.
     */
    public Object loadImage(final String key,  String extension, final ImageLoadListener listener) {
        Preconditions.checkArgument(key != null && key.length() > 0);
        // The URL's extension takes precedence over the argument, as in loadImageWithFallback.
        final String ext = TextUtils.isEmpty(FileUtils.getFileExtension(key)) ? extension : FileUtils.getFileExtension(key);
        final String cacheFileName;
        cacheFileName = DataLayer.cacheKeyFromUrl(key);
        Object task = DataLayer.getInstance().downloadFile(key, new DataLayer.LoadCallback() {

            @Override
            public void onFinish(Object obj, int netId) {
                onDownloaded((String) obj, netId);
            }


            public void onDownloaded(final String cacheFile, int netId) {
                ThreadUtils.getIoPool().execute(new Runnable() {

                    @Override
                    public void run() {

                        try {
                            Drawable drawable;

                            // No file-type detection here. A file whose content differs from its
                            // URL's extension is decoded by the extension.
                            if (ext.equals("gif")) {
                                try {
                                    drawable = new GifDrawable(cacheFile, "gif");
                                } catch (Exception e) {
                                    Log.e(logTag, "Run:", e);
                                    // The GIF fallback decodes the whole file with BitmapFactory,
                                    // with no scaling to a dp size.
                                    drawable = new BitmapDrawable(context.getResources(), BitmapFactory.decodeFile(cacheFile));
                                }
                            } else if (ext.equals("webp")) {
                                drawable = new GifDrawable(cacheFile, "webp");
                            } else {
                                drawable = new BitmapDrawable(context.getResources(), BitmapFactory.decodeFile(cacheFile));
                            }
                            if (listener != null) {
                                final Drawable finalDrawable = drawable;
                                ThreadUtils.runOnMain(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onLoaded(key, cacheFile, finalDrawable);
                                    }
                                });
                            }
                        } catch (Exception e) {
                            Log.e(logTag, "onCreateView:", e);
                            // Unlike loadImageWithFallback, the downloaded file is kept after a
                            // decode failure.
                            if (listener != null) {
                                ThreadUtils.runOnMain(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onFailed2(key, e, getFailedDrawable());
                                    }
                                });
                            }
                        }
                    }
                });
            }

            @Override
            public void onFailed(HttpManage.eTYNetworkStatus status, Exception e, int netId) {
                if (listener != null) {
                    listener.onFailed2(key, e, getFailedDrawable());
                }
            }

            @Override
            public void onProgress(String progressKey, long totalSize, long finishedSize, int netId) {
                if (totalSize > 0) {
                    float progress = (float) finishedSize / (float) totalSize;
                    Log.e(logTag, "rate is:" + progress);
                    if (progress > 1) {
                        Log.e(logTag, "onProgress: rate > 1"+ 1.0F);
                        progress = 1.0F;
                    }
                    if (listener != null)
                        listener.onProgress2(progressKey,  progress);
                }
                else {
                    Log.e(logTag, "onProgress: total <= 0"+totalSize);
                }
            }
        });
        return task;
    }


    /**
     * Requires a non-empty tag as well as a key, and decodes by an extension in which the caller's
     * argument takes precedence.
     */
    public Object loadImageStrict(final String key, String extension, final String tag, final ImageLoadListener listener) {
        Preconditions.checkArgument(tag != null && tag.length() > 0);
        Preconditions.checkArgument(key != null && key.length() > 0);

        // The order is the reverse of the other loaders: the extension argument wins and the URL's
        // extension is used only when it is empty. For example "a/b.gif" with "webp" gives "webp".
        String ext = TextUtils.isEmpty(extension) ? FileUtils.getFileExtension(key) : extension;
        String cacheFileName;
        if (ext.equals("gif") || ext.equals("webp")) {
            cacheFileName = DataLayer.cacheKeyFromUrl(key);
        } else {
            cacheFileName = DataLayer.cacheKeyFromUrl(key);
        }

        final String cacheExt = ext;

        Object task = DataLayer.getInstance().downloadFile(key, new DataLayer.LoadCallback() {

            @Override
            public void onFinish(Object obj, int netId) {
                onDownloaded((String) obj, netId);
            }


            public void onDownloaded(final String cacheFile, int netId) {
                ThreadUtils.getIoPool().execute(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            Drawable drawable;
                            int size;

                            // The decode choices match loadImageWithFallback, GIF fallback and
                            // low-memory sizes included, but there is no file-type detection and
                            // no file deletion on failure.
                            if (cacheExt.equals("gif")) {
                                try {
                                    drawable = new GifDrawable(cacheFile, "gif");
                                } catch (Exception e) {
                                    Log.e(logTag, "Run:", e);

                                    if (!DeviceUtils.isLowMemory(context))
                                        size = 256;
                                    else size = 128;

                                    drawable = loadScaledBitmapDrawable(cacheFile, size);
                                }
                            } else if (cacheExt.equals("webp")) {
                                drawable = new GifDrawable(cacheFile, "webp");
                            } else {
                                if (DeviceUtils.isLowMemory(context)) size = 128; else size = 256;
                                drawable = loadScaledBitmapDrawable(cacheFile, size);
                            }
                            if (listener != null) {
                                final Drawable finalDrawable = drawable;
                                ThreadUtils.runOnMain(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onLoaded(key, cacheFile, finalDrawable);
                                    }
                                });
                            }
                        } catch (Exception e) {
                            Log.e(logTag, "onCreateView: %s", e);
                            if (listener != null) {
                                ThreadUtils.runOnMain(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onFailed2(key, e, getFailedDrawable());
                                    }
                                });
                            }
                        }
                    }
                });
            }

            @Override
            public void onFailed(HttpManage.eTYNetworkStatus status, Exception e, int netId) {
                if (listener != null) {
                    listener.onFailed2(key, e, getFailedDrawable());
                }
            }

            @Override
            public void onProgress(String progressKey, long totalSize, long finishedSize, int netId) {
                if (totalSize > 0) {
                    float progress = (float) finishedSize / (float) totalSize;
                    Log.e(logTag, "rate is:" + progress);
                    if (progress > 1) {
                        Log.e(logTag, "onProgress: rate > 1"+ 1.0F);
                        progress = 1.0F;
                    }
                    if (listener != null)
                        listener.onProgress2(progressKey,  progress);
                }
                else {
                    Log.e(logTag, "onProgress: total <= 0"+totalSize);
                }
            }
        });
        return task;

    }

    /**
     * Wraps a bitmap drawable in a StateListDrawable that shows a darker copy while pressed or
     * selected. A non-BitmapDrawable source throws ClassCastException.
     */
    public static StateListDrawable createPressedStateDrawable(Drawable sourceDrawable)
    {
        StateListDrawable stateDrawable = new StateListDrawable();

        // The copy is a new ARGB_8888 bitmap of the same size, so the source bitmap is not
        // altered.
        Bitmap sourceBitmap = ((BitmapDrawable)sourceDrawable).getBitmap();
        Bitmap newBitmap = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);

        ColorMatrix cm = new ColorMatrix();
        // Subtracts 100 from red, green and blue and leaves alpha unchanged, with results clamped
        // at 0. A pixel (150, 80, 40) becomes (50, 0, 0).
        cm.set(new float[] { 1, 0, 0, 0, -100, 0, 1, 0, 0, -100, 0, 0, 1, 0, -100, 0, 0, 0, 1, 0, });

        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(cm));
        // The colour filter is applied while drawing the source into the new bitmap.
        new Canvas(newBitmap).drawBitmap(sourceBitmap, 0, 0, paint);

        BitmapDrawable newDrawable = new BitmapDrawable(newBitmap);

        // StateListDrawable uses the first entry whose states match, so the pressed and selected
        // entries must come before the enabled one. Otherwise an enabled, pressed view would show
        // the source.
        stateDrawable.addState(new int[] {android.R.attr.state_pressed}, newDrawable);
        stateDrawable.addState(new int[] {android.R.attr.state_selected}, newDrawable);
        stateDrawable.addState(new int[] {android.R.attr.state_enabled}, sourceDrawable);
        // The empty state set matches anything, so it is the default and must be added last.
        stateDrawable.addState(new int[] {}, sourceDrawable);

        return stateDrawable;
    }


    public boolean convertWebpToGif(String srcPath, String dstPath) {
        // The debug bitmap is handed on only when a debug helper is set.
        return nativeConvertWebpToGif(srcPath, dstPath, bitmapDebug != null ? bitmapDebug.bitmap : null);
    }

    /**
     * Encodes every frame of the drawable's GIF decoder into an MP4. It returns 0 on success, -2
     * when there is no decoder, -3 when the encoder cannot start, and -1 for a failed commit or
     * any exception.
     */
    public int convertGifToMp4(GifDrawable drawable, String dstPath) {
        try {
            GifDecoder metadata = drawable.getDecoder();

            if (metadata == null) {
                return -2;
            }

            int width = metadata.getWidth();
            int height = metadata.getHeight();
            int fps = metadata.getFramesPerSecond();
            int numFrames = metadata.getNumberOfFrames();

            // A zero handle means the encoder could not start. Any other value must be passed to
            // every add and commit call for this file.
            long ctx = beginMp4Encoding(width, height, fps, numFrames, dstPath);
            if (ctx == 0) {
                return -3;
            }

            // One bitmap is reused for all frames. seekToFrame renders frame i into it, so after
            // the loop it holds the last frame, which commit uses for padding.
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.TRANSPARENT);


            // The return value of each add is not checked here. The commit step pads up to
            // numFrames, which also covers frames whose add failed.
            for (int i = 0; i < numFrames; ++i) {
                metadata.seekToFrame(i, bitmap);
                addMp4Frame(ctx, bitmap);
            }

            if (commitMp4WithLastFrame(ctx, bitmap)) {
                return 0;
            }

            // After a failed commit, the partial output is removed.
            new File(dstPath).delete();
        } catch (Exception ex) {
            Log.e(logTag, "convertGifDrawableToMp4: ", ex);
        }

        return -1;
    }

    /**
     * Delegates to nativeConvertWebpOrGifToMp4 and keeps its return codes.
     */
    public int convertToMp4(String srcPath, String dstPath) {
        return nativeConvertWebpOrGifToMp4(srcPath, dstPath);
    }

    /**
     * Returns a handle for addMp4Frame and commitMp4WithLastFrame, or 0 on failure.
     */
    public long beginMp4Encoding(int width, int height, int fps, int numFrames, String dstPath) {
        return nativeBeginConvertGifToMp4(width, height, fps, numFrames, dstPath);
    }

    /**
     * ctx must be a handle from beginMp4Encoding that has not yet been committed.
     */
    public boolean addMp4Frame(long ctx, Bitmap bitmap) {
        return nativeAddGifFrameToMp4(ctx, bitmap);
    }

    /**
     * Ends the encoding for ctx. The handle is removed even when this returns false.
     */
    public boolean commitMp4WithLastFrame(long ctx, Bitmap bitmap) {
        return nativeCommitGifToMp4WithLastFrame(ctx, bitmap);
    }

    /**
     * Decodes the WebP at srcPath with the GIF library's "webp" decoder and writes all its frames,
     * with their durations, to dstPath as an endlessly looping GIF (the JDK's GIF writer). bitmap
     * is the buffer of the native debug view (MyJNIBitmapDebug); nothing draws into it here.
     */
    private boolean nativeConvertWebpToGif(String srcPath, String dstPath, Bitmap bitmap) {
        // try-with-resources closes the output stream on both the success and the failure path.
        try (ImageOutputStream out = ImageIO.createImageOutputStream(new File(dstPath))) {
            GifDecoder decoder = new GifDrawable(srcPath, "webp").getDecoder();
            int width = decoder.getWidth();
            int height = decoder.getHeight();
            // The frame count is taken from the number of durations, one per frame.
            int[] durations = decoder.getFrameDurations();
            Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // next() throws NoSuchElementException when no GIF writer is registered, which the
            // catch turns into false.
            ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
            writer.setOutput(out);
            writer.prepareWriteSequence(null);
            for (int i = 0; i < durations.length; i++) {
                decoder.seekToFrame(i, frame);
                // Only frame 0 gets the first-frame flag.
                MyGifMaker.writeGifFrame(writer, frame, durations[i], i == 0);
            }
            writer.endWriteSequence();
            writer.dispose();
            return true;
        } catch (Exception e) {
            Log.e(logTag, "convertWebpToGif: ", e);
            return false;
        }
    }

    /**
     * Decodes the GIF or WebP at srcPath with the GIF library's decoder for it and encodes it as
     * convertGifToMp4 does for a drawable on screen: 0 on success, a negative value on failure.
     */
    private int nativeConvertWebpOrGifToMp4(String srcPath, String dstPath) {
        try {
            // Anything not detected as GIF, including a file whose type detection returns null, is
            // opened with the "webp" decoder.
            String format = "gif".equals(FileTypeDetector.getExtension(srcPath)) ? "gif" : "webp";
            return convertGifToMp4(new GifDrawable(srcPath, format), dstPath);
        } catch (IOException e) {
            Log.e(logTag, "convertToMp4: ", e);
            return -1;
        }
    }

    /**
     * One MP4 being written frame by frame: its H.264 encoder and MP4 muxer (jcodec), the size
     * every frame is encoded at, the frame count it was begun with and the frames written so far.
     */
    static class Mp4Encoding {
        SequenceEncoder encoder;
        /**
         * Frames are read and encoded at width and height, which are the even-rounded sizes.
         * numFrames is the target that commit pads up to, and written counts frames encoded
         * successfully.
         */
        int width, height, numFrames, written;
    }

    /**
     * Maps each live handle to its encoding. A ConcurrentHashMap lets separate threads begin, add
     * and commit their own files at once.
     */
    static final Map<Long, Mp4Encoding> mp4Encodings = new ConcurrentHashMap<Long, Mp4Encoding>();
    /**
     * Starts at 0 and is incremented before each use, so the first handle is 1 and 0 stays free to
     * mean failure.
     */
    static final AtomicLong lastMp4Handle = new AtomicLong();

    /**
     * Starts an MP4 at dstPath at fps frames per second and returns its handle, or 0 when the file
     * cannot be started. H.264 with 4:2:0 colour needs even sizes, so an odd last column or row is
     * left out.
     */
    private static long nativeBeginConvertGifToMp4(int width, int height, int fps, int numFrames, String dstPath) {
        try {
            Mp4Encoding encoding = new Mp4Encoding();
            // Clearing the low bit rounds odd sizes down: 101 x 75 becomes 100 x 74.
            encoding.width = width & ~1;
            encoding.height = height & ~1;
            encoding.numFrames = numFrames;
            // A frame rate of 0 or less becomes 1, so the encoder always gets a positive rate.
            encoding.encoder = SequenceEncoder.createSequenceEncoder(new File(dstPath), Math.max(fps, 1));
            // The handle is issued only after the encoder has been created, so a failed start
            // never leaves an entry in the map.
            long ctx = lastMp4Handle.incrementAndGet();
            mp4Encodings.put(ctx, encoding);
            return ctx;
        } catch (Exception e) {
            Log.e("ImageManage", "beginMp4Encoding: ", e);
            return 0;
        }
    }

    /**
     * Encodes bitmap as the next frame. Transparent pixels are laid over white, as MP4 has no
     * alpha.
     */
    private static boolean nativeAddGifFrameToMp4(long ctx, Bitmap bitmap) {
        try {
            Mp4Encoding encoding = mp4Encodings.get(ctx);
            // An unknown or already committed handle gives null here, and the resulting
            // NullPointerException is caught and returned as false.
            int[] pixels = new int[encoding.width * encoding.height];
            // Reads the top-left width x height region with a row stride equal to that width,
            // which drops the odd column or row cut off at begin.
            bitmap.getPixels(pixels, 0, encoding.width, 0, 0, encoding.width, encoding.height);
            Picture picture = Picture.create(encoding.width, encoding.height, ColorSpace.RGB);
            byte[] rgb = picture.getPlaneData(0);
            for (int i = 0; i < pixels.length; i++) {
                // Alpha 0 gives pure white and alpha 255 keeps the colour as it is.
                int alpha = pixels[i] >>> 24;
                for (int c = 0; c < 3; c++) {
                    // c = 0, 1 and 2 shift by 16, 8 and 0, giving red, green and blue in the order
                    // of the RGB plane. For a value of 200 at alpha 128: (200*128 + 255*127) / 255
                    // = 227, stored as 227 - 128 = 99.
                    int value = (pixels[i] >> (16 - 8 * c)) & 0xFF;
                    // jcodec keeps each sample minus 128.
                    rgb[3 * i + c] = (byte) ((value * alpha + 255 * (255 - alpha)) / 255 - 128);
                }
            }
            encoding.encoder.encodeNativeFrame(picture);
            encoding.written++;
            return true;
        } catch (Exception e) {
            Log.e("ImageManage", "addMp4Frame: ", e);
            return false;
        }
    }

    /**
     * Repeats bitmap, the last frame, until the frame count given at the start is reached, then
     * finishes the file. The handle is no longer valid afterwards.
     */
    private static boolean nativeCommitGifToMp4WithLastFrame(long ctx, Bitmap bitmap) {
        try {
            Mp4Encoding encoding = mp4Encodings.get(ctx);
            // Pads with the last frame: with numFrames 10 and 8 frames written, bitmap is encoded
            // twice more. Nothing is added when the count has already been reached.
            while (encoding.written < encoding.numFrames) {
                if (!nativeAddGifFrameToMp4(ctx, bitmap)) {
                    return false;
                }
            }
            encoding.encoder.finish();
            return true;
        } catch (Exception e) {
            Log.e("ImageManage", "commitMp4WithLastFrame: ", e);
            return false;
        } finally {
            // Removed in finally so that a failed padding step or a failed finish also frees the
            // handle.
            mp4Encodings.remove(ctx);
        }
    }
}
