/*
 * Shares text, images, GIF emoji, web pages and videos to WeChat through a singleton that is
 * created lazily. It keeps the first Context it receives and an API object built from the
 * configured app id. Callers wrap content in a ShareItem, and its getType code sends shareItem to
 * one sender: 1 text, 2 file, 3 web page, 4 video. Each sender fills a WXMediaMessage, scales any
 * picture to fit 1600 and its thumbnail to fit 100, and tags the request with a prefixed
 * timestamp. It returns whether sendReq accepted the request, and only the file path reports
 * through ShareCallback.
 */
package com.sellelix.snapemoji.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.sellelix.snapemoji.mode.AppSettings;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXEmojiObject;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXTextObject;
import com.tencent.mm.sdk.modelmsg.WXVideoObject;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WeixinShareManager {
    /**
     * Created on the first getInstance call and kept after that.
     */
    private static WeixinShareManager instance;
    /**
     * Static, but set by the constructor from settings. A null id leaves wxApi unset until
     * openWeixin builds it.
     */
    private static String appId;
    private IWXAPI wxApi;
    /**
     * Pictures are scaled to fit 1600 by 1600 before sending. Thumbnails are scaled separately to
     * fit 100 by 100.
     */
    final int maxImageSize = 1600;

    private Context context;

    /**
     * Link content of type 3, which shareItem routes to shareWebpageItem; that method reads the
     * url and the title.
     */
    public static class WebpageShareItem extends ShareItem {
        private String title;
        private String description;
        private String url;

        public WebpageShareItem(String title, String description, String url) {
            this.title = title;
            this.description = description;
            this.url = url;
        }

        @Override
        protected String getDescription() {
            return this.description;
        }

        @Override
        protected String getTitle() {
            return this.title;
        }

        @Override
        protected String getUrl() {
            return this.url;
        }

        @Override
        protected int getType() {
            return 3;
        }
    }

    /**
     * File content of type 2. getUrl returns the local path, and getFileData reads the whole file
     * again on every call.
     */
    public static class FileShareItem extends ShareItem {
        String filePath;
        String fileExt;
        Bitmap thumbnail;

        public FileShareItem(String filePath, Bitmap thumbnail, String fileExt) {
            this.filePath = filePath;
            this.thumbnail = thumbnail;
            this.fileExt = fileExt;
        }

        @Override
        protected String getDescription() {
            return null;
        }

        @Override
        protected String getTitle() {
            return null;
        }

        @Override
        protected String getUrl() {
            return this.filePath;
        }

        @Override
        protected String getFileExt() {
            return this.fileExt;
        }

        @Override
        protected byte[] getFileData() {
            return FileUtils.readBytes(this.filePath, 0, -1);
        }

        @Override
        protected int getType() {
            return 2;
        }

        @Override
        protected Bitmap getThumbnail() {
            return this.thumbnail;
        }
    }

    /**
     * Base class for share content. The optional getters return null by default, and the senders
     * treat null as missing data.
     */
    public static abstract class ShareItem {
        protected abstract int getType();

        protected abstract String getDescription();

        protected abstract String getTitle();

        protected abstract String getUrl();

        protected String getFileExt() {
            return null;
        }

        protected Bitmap getThumbnail() {
            return null;
        }

        protected byte[] getFileData() {
            return null;
        }
    }

    /**
     * 初始化密钥key，上下文环境等
     */
    private WeixinShareManager(Context context) {
        this.context = context;
        appId = AppSettings.getInstance().getWechatAppId();
        if (appId != null) {
            initApi(context);
        }
    }

    public static WeixinShareManager getInstance(Context context) {
        // The context from the first call is the one kept; it is used for the API and for toasts,
        // and contexts passed later are ignored.
        if (instance == null) {
            instance = new WeixinShareManager(context);
        }
        return instance;
    }

    /**
     * 初始化微信分享api
     */
    private void initApi(Context context) {
        wxApi = WXAPIFactory.createWXAPI(context, appId, true);
    }

    /**
     * Builds a new API object and registers the app id every time, before opening the app.
     */
    public void openWeixin() {
        wxApi = WXAPIFactory.createWXAPI(context, appId, true);
        wxApi.registerApp(appId);
        wxApi.openWXApp();
    }

    public interface ShareCallback {
        void onResult(boolean ok);
    }

    /**
     * Unknown type codes fall through the switch and return false. Only the file path receives the
     * callback, so the other types never call it.
     */
    public boolean shareItem(ShareItem shareItem, int target, Bitmap thumbImage, ShareCallback callback) {
        boolean ret = false;
        switch (shareItem.getType()) {
            case 1:
                ret = shareTextItem(target, shareItem);
                break;
            case 2:
                ret = shareFileItem(target, shareItem, callback);
                break;
            case 3:
                ret = shareWebpageItem(target, shareItem, thumbImage);
                break;
            case 4:
                ret = shareVideoItem(target, shareItem);
                break;
        }
        return ret;
    }

    /**
     * Null or empty text returns false without touching the API.
     */
    public boolean shareText(String text, int target) {
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        return sendText(target, text);
    }

    public boolean shareBitmap(Bitmap bitmap, int target) {
        if (bitmap == null) {
            return false;
        }
        return sendBitmap(target, bitmap);
    }

    /**
     * In the type 1 path, the item's description is used both as the message text and as its
     * description.
     */
    private boolean shareTextItem(int target, ShareItem shareItem) {
        String text = shareItem.getDescription();

        WXTextObject textObj = new WXTextObject();
        textObj.text = text;

        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = textObj;
        msg.description = text;

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransactionId("textshare");
        req.message = msg;
        req.scene = target;

        return wxApi.sendReq(req);
    }


    private boolean sendText(int target, String text) {

        WXTextObject textObj = new WXTextObject();
        textObj.text = text;

        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = textObj;
        msg.description = text;

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransactionId("textshare");
        req.message = msg;
        req.scene = target;

        return wxApi.sendReq(req);
    }

    /**
     * Sends the raw GIF bytes as an emoji with a fixed title and description. The thumbnail comes
     * from the item or is decoded from the bytes.
     */
    private boolean sendEmojiItem(int target, ShareItem shareItem, byte[] emojiData) {
        /**
         * 微信表情
         */
        WXEmojiObject emoji = new WXEmojiObject();
        emoji.emojiData = emojiData;

        WXMediaMessage msg = new WXMediaMessage(emoji);
        msg.title = "Emoji Title";
        msg.description = "Emoji Description";

        // The thumbnail here uses the compressed PNG encoder; the other senders use toPngBytes.
        msg.thumbData = BitmapUtils.toCompressedPngBytes(buildThumbnail(shareItem, emojiData), true);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransactionId("emoji");
        req.message = msg;

        req.scene = target;

        boolean ret2 = wxApi.sendReq(req);
        Log.e("WeixinShare", "sharePicture: ok1 " + ret2);
        return ret2;
    }

    /**
     * Uses the item's thumbnail if there is one, otherwise decodes the emoji bytes. A failed
     * decode is logged and gives null. A bitmap that is found is scaled to fit 100 by 100.
     */
    private Bitmap buildThumbnail(ShareItem shareItem, byte[] emojiData) {
        Bitmap bitmap = shareItem.getThumbnail();
        if (bitmap == null) {
            Log.e("WeixinShare", "sharePicture: thumbnail is null");
            try {
                bitmap = BitmapFactory.decodeByteArray(emojiData, 0, emojiData.length);
            } catch (Exception ex) {
                Log.e("WeixinShare", "sharePicture: null thumbnail from filedata", ex);
            }
        }
        Bitmap thumbBitmap = null;
        if (bitmap == null) {
            Log.e("WeixinShare", "sharePicture: null thumbnail");
        } else {
            Log.e("WeixinShare", "sharePicture: thumbnail is not null");
            thumbBitmap = BitmapUtils.scaleBitmap(bitmap, 100, 100);
        }
        return thumbBitmap;
    }

    private boolean shareFileItem(int target, ShareItem shareItem, ShareCallback callback) {
        boolean ret = false;
        String fileExt = shareItem.getFileExt();
        // fileExt must not be null. Only gif files sent with target 0 take the emoji route; all
        // other files are shared as an image.
        if (fileExt.equals("gif") && target == 0) {
            byte[] emojiData = shareItem.getFileData();
            if (emojiData == null) {
                if (callback != null) {
                    callback.onResult(false);
                }
                return false;
            }
            // Only a FileShareItem has a path for the size check. Any other item here leaves ret
            // false, and the callback receives false.
            if (shareItem instanceof WeixinShareManager.FileShareItem) {
                String inputPath = ((FileShareItem) shareItem).filePath;
                String tmpPath = ((FileShareItem) shareItem).filePath + "tmp";

                // The size is in KB. A file of exactly 450.0 is still sent, but a file of 500 is
                // not, and in that case the callback receives false.
                double fileSize = FileSizeUtils.getFileSize(inputPath, 2); //KB
                if (Double.compare(fileSize, 450.0) > 0) {
                    // too large to send as an emoji; nothing is sent
                    shareItem.getThumbnail();
                } else {
                    ret = sendEmojiItem(target, shareItem, emojiData);
                }
            }

            if (callback != null) {
                callback.onResult(ret);
            }
            return ret;
        } else {

            // Image route: use the thumbnail if there is one, otherwise decode the file. A null
            // file array throws inside the try, so the bitmap stays null and the share fails.
            Bitmap bitmap = shareItem.getThumbnail();
            if (bitmap == null) {
                try {
                    byte[] fileData = shareItem.getFileData();
                    bitmap = BitmapFactory.decodeByteArray(fileData, 0, fileData.length);
                } catch (Exception ex) {
                    Log.e("WeixinShare", "sharePicture: null thumbnail from filedata", ex);
                }
            }
            if (bitmap == null) {
                Log.e("WeixinShare", "sharePicture: bitmap is null");
                if (callback != null) {
                    callback.onResult(false);
                }
                return false;
            } else {

                // Both branches below build the same image message from the picture after it is
                // scaled to fit 1600.
                bitmap = BitmapUtils.scaleBitmap(bitmap, maxImageSize, maxImageSize);
                WXImageObject imgObj = null;
                WXMediaMessage msg = null;
                if (!fileExt.equals("gif")) {
                    msg = new WXMediaMessage();
                    imgObj = new WXImageObject(bitmap);
                    msg.mediaObject = imgObj;
                } else {
                    Log.e("WeixinShare", "sharePicture: fileext is gif");
                    imgObj = new WXImageObject(bitmap);
                    msg = new WXMediaMessage();
                    msg.mediaObject = imgObj;
                }
                // The thumbnail is scaled from the picture that was already reduced. A null result
                // fails the share before any request is made.
                bitmap = BitmapUtils.scaleBitmap(bitmap, 100, 100);
                if (bitmap == null) {
                    Log.e("WeixinShare", "sharePicture: null thumbnail");
                    if (callback != null) {
                        callback.onResult(false);
                    }
                    return false;
                } else {
                    msg.thumbData = BitmapUtils.toPngBytes(bitmap, true);

                    SendMessageToWX.Req req = new SendMessageToWX.Req();
                    req.transaction = buildTransactionId("imgshareappdata");
                    req.message = msg;
                    req.scene = target;

                    ret = wxApi.sendReq(req);

                    if (callback != null) {
                        callback.onResult(ret);
                    }
                    return ret;
                }
            }
        }
    }

    /**
     * Sends an image the same way as shareFileItem, but without a callback. This null check
     * repeats the one in shareBitmap.
     */
    private boolean sendBitmap(int target, Bitmap bitmap) {
        boolean ret;
        if (bitmap == null) {
            Log.e("WeixinShare", "sharePicture: bitmap is null");
            return false;
        } else {

            bitmap = BitmapUtils.scaleBitmap(bitmap, maxImageSize, maxImageSize);
            WXImageObject imgObj = null;
            WXMediaMessage msg = null;
            imgObj = new WXImageObject(bitmap);
            msg = new WXMediaMessage();
            msg.mediaObject = imgObj;
            bitmap = BitmapUtils.scaleBitmap(bitmap, 100, 100);
            if (bitmap == null) {
                Log.e("WeixinShare", "sharePicture: null thumbnail");

                return false;
            } else {
                msg.thumbData = BitmapUtils.toPngBytes(bitmap, true);

                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = buildTransactionId("imgshareappdata");
                req.message = msg;
                req.scene = target;

                ret = wxApi.sendReq(req);
                return ret;
            }
        }
    }

    /**
     * thumbImage is required: if scaling it gives null, a toast appears and false is returned. An
     * empty title is replaced by fixed fallback text.
     */
    private boolean shareWebpageItem(int target, ShareItem shareItem, Bitmap thumbImage) {
        boolean ret = false;
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = shareItem.getUrl();
        WXMediaMessage msg = new WXMediaMessage(webpage);
        if (TextUtils.isEmpty(shareItem.getTitle())) {
            msg.title = "分享一段搞笑图片，点击查看";
        } else {
            msg.title = shareItem.getTitle();
        }

        // 设置缩略图
        Bitmap bmp = thumbImage;
        thumbImage = BitmapUtils.scaleBitmap(bmp, 100, 100);
        if (thumbImage == null) {
            Toast.makeText(context, "图片不能为空", Toast.LENGTH_SHORT).show();
            return ret;
        }
        msg.thumbData = BitmapUtils.toPngBytes(thumbImage, true);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransactionId("webpage");
        req.message = msg;
        req.scene = target;

        ret = wxApi.sendReq(req);
        return ret;
    }

    /**
     * The item's thumbnail is scaled to fit 1600 and then to fit 100. A null result fails the send
     * before any request is built. The url, title and description come from the item as they are.
     */
    private boolean shareVideoItem(int target, ShareItem shareItem) {
        boolean ret = false;
        WXVideoObject video = new WXVideoObject();
        video.videoUrl = shareItem.getUrl();
        WXMediaMessage msg = new WXMediaMessage(video);
        msg.title = shareItem.getTitle();
        msg.description = shareItem.getDescription();

        Bitmap bitmap = shareItem.getThumbnail();
        bitmap = BitmapUtils.scaleBitmap(bitmap, maxImageSize, maxImageSize);
        bitmap = BitmapUtils.scaleBitmap(bitmap, 100, 100);
        if (bitmap == null) {
            Log.e("WeixinShare", "sharePicture: null thumbnail");
            return false;
        } else {
            msg.thumbData = BitmapUtils.toPngBytes(bitmap, true);
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = buildTransactionId("video");
            req.message = msg;
            req.scene = target;

            ret = wxApi.sendReq(req);
            return ret;
        }
    }

    /**
     * The prefix is followed by the current time in milliseconds; for example, "video" at 123 ms
     * gives "video123". A null prefix gives only the digits.
     */
    private String buildTransactionId(String type) {
        if (type == null) {
            return String.valueOf(System.currentTimeMillis());
        }
        return type + System.currentTimeMillis();
    }

}
