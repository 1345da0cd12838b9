/*
 * Shares images to Weibo through a singleton that is created eagerly and must first be given an
 * Activity by initWeibo, which also creates and registers the SDK API. Static pictures go through
 * the SDK's sendRequest. GIFs are uploaded as a multipart form to the configured upload URL on the
 * worker pool, after an SSO sign-in when no token is stored. Any sign-in that completes writes its
 * token to WeiboTokenStore, and later calls read it from there. Each outcome is reported with a
 * toast on the stored activity.
 */
package com.sellelix.snapemoji.utils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.sellelix.snapemoji.MainActivity;
import com.sellelix.snapemoji.R;
import com.sellelix.snapemoji.data.MyEmojiFeatureItem;
import com.sellelix.snapemoji.mode.AppSettings;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.utils.Utility;

import java.io.File;

import layout.MyProgressDialogFragment;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class WeiboShareManager {

    /**
     * Set by initWeibo and used for toasts, AuthInfo and token storage, so initWeibo must run
     * before any share.
     */
    private Activity activity;
    private IWeiboShareAPI weiboApi; //官方
    static WeiboShareManager INSTANCE = new WeiboShareManager();
    public SsoHandler ssoHandler;
    final int bufferSize = 1024 * 32;
    /**
     * This is 2 MiB. A bitmap whose byte count is larger is scaled to fit 720 before sharing. For
     * example, a 1000x1000 bitmap at 4 bytes per pixel is 4,000,000 bytes, so it gets scaled.
     */
    final int maxImageBytes = 1024 * 1024 * 2;
    final int thumbSize = 90;
    final int maxImageSize = 720;
    /**
     * The same redirect URL goes into each of the three AuthInfo objects built in this class.
     */
    final String authRedirectUrl = "https://api.weibo.com/oauth2/default.html";

    public static WeiboShareManager getInstance() {
        return INSTANCE;
    }

    /**
     * One OkHttpClient is created here and used for every GIF upload.
     */
    private WeiboShareManager() {
        httpClient = new OkHttpClient();
    }

    OkHttpClient httpClient;

    /**
     * Stores the activity and replaces the API object, so a later call moves all shares to the new
     * activity.
     */
    public void initWeibo(Activity activity) {
        this.activity = activity;
        weiboApi = WeiboShareSDK.createWeiboAPI(activity, AppSettings.getInstance().getWeiboAppKey());
        weiboApi.registerApp();
    }

    void shareGif(final File input, final Bitmap thumb) {

        // When sharing is turned off in settings, the call returns without a toast or a dialog.
        if (!AppSettings.getInstance().isSharingEnabled()) {
            return;
        }

        AuthInfo authInfo = new AuthInfo(activity, AppSettings.getInstance().getWeiboAppKey(), authRedirectUrl, "all");
        // Both a missing token object and an empty token string lead to the sign-in branch.
        Oauth2AccessToken accessToken = WeiboTokenStore.readAccessToken(activity);
        String tokenStr = "";
        if (accessToken != null) {
            tokenStr = accessToken.getToken();
        }
        if (tokenStr == null || tokenStr.length() < 1) {
            // Kept in a field so the handler outlives this call while sign-in is running.
            ssoHandler = new SsoHandler(activity, authInfo);
            ssoHandler.authorize(new WeiboAuthListener() {
                @Override
                public void onWeiboException(WeiboException e) {
                    Log.e("SinaWeiboShareManage", "onWeiboException: ", e);
                    Toast.makeText(activity, R.string.msg_sharefail, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onComplete(Bundle values) {
                    // The token that was just parsed is saved and passed on at once, so the upload
                    // runs without a second sign-in.
                    Oauth2AccessToken mAccessToken = Oauth2AccessToken.parseAccessToken(values);
                    WeiboTokenStore.writeAccessToken(activity, mAccessToken);
                    Log.d("SinaWeiboShareManage", "onAuthorizeComplete token = " + mAccessToken.getToken());
                    sendGifWithToken(input, thumb, mAccessToken);
                }

                @Override
                public void onCancel() {
                    Toast.makeText(activity, R.string.msg_sharecancel, Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            // With a stored token, the upload starts right away without a sign-in.
            sendGifWithToken(input, thumb, accessToken);
        }

    }

    /**
     * Posts the progress dialog to the main thread, then reads and uploads the file on the worker
     * pool. Each outcome, an exception on the worker too, dismisses the dialog and shows a toast
     * on the main thread.
     */
    void sendGifWithToken(final File input, final Bitmap thumb, Oauth2AccessToken accessToken) {
        // The dialog uses MainActivity's fragment manager, not the stored activity. If the manager
        // is null, the dialog is neither shown nor dismissed.
        final FragmentManager fragmentManager = MainActivity.getInstance().getSupportFragmentManager();
        final MyProgressDialogFragment progressDialog = new MyProgressDialogFragment();
        Log.e("SinaWeiboShareManage", "show progressDialogFragment" );
        // Showing the dialog is posted to the main looper before the upload is queued. Because of
        // this, each dismiss that the worker posts later runs after the show.
        ThreadUtils.runOnMain(new Runnable() {
            @Override
            public void run() {
                if (fragmentManager != null) {
                    Log.e("SinaWeiboShareManage", "show progressDialogFragment" );
                    progressDialog.show(fragmentManager, "正在分享给微博");
                }
            }
        });
        // The token string is read on the calling thread and captured as a final value for the
        // worker.
        final String token = accessToken.getToken();
        ThreadUtils.getWorkerPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The whole file is read into memory. A null result ends the share with the
                    // failure toast and no request is made.
                    byte[] data = FileUtils.readBytes(input.getAbsolutePath(), 0, -1);
                    if (data == null) {
                        Log.e("SinaWeiboShareManage", "doSendGifWithAuthToken: null file data, path:" + input.getAbsolutePath());
                        ThreadUtils.runOnMain(new Runnable() {
                            @Override
                            public void run() {
                                if (fragmentManager != null) {
                                    progressDialog.dismiss();
                                }
                                Toast.makeText(activity, R.string.msg_sharefail, Toast.LENGTH_SHORT).show();
                            }
                        });
                        return;
                    }

                    MultipartBody.Builder builder = new MultipartBody.Builder();

                    String sourceText = AppSettings.getInstance().getShareSourceText();
                    // Missing or empty share text is replaced by a single space, so the status
                    // part is never empty.
                    if (sourceText == null || sourceText.length() < 1) {
                        sourceText = " ";
                    }
                    // The form has three parts: access_token, status, and the GIF bytes sent as
                    // pic.gif with type image/gif.
                    MultipartBody body = builder.setType(MultipartBody.FORM).
                            addFormDataPart("access_token", token)
                            .addFormDataPart("status", sourceText)
                            .addFormDataPart("pic", "pic.gif",
                                    RequestBody.create(MediaType.parse("image/gif"), data))
                            .build();
                    Request.Builder requestBuilder = new Request.Builder();
                    Request request = requestBuilder.post(body).url(AppSettings.getInstance().getWeiboUploadUrl()).build();
                    // This is a blocking call, which is why it runs on the worker pool. Network
                    // errors go to the catch below.
                    Response response = httpClient.newCall(request).execute();
                    if (response.isSuccessful()) {
                        ResponseBody returnBody = response.body();
                        if (returnBody != null) {
                            final String string = returnBody.string();
                            // An HTTP success still counts as a failure when the body contains the
                            // quoted error_code key followed by a space. In that case the whole
                            // body is appended to the failure toast.
                            if (string != null && string.contains("\"error_code\" ")) {
                                ThreadUtils.runOnMain(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (fragmentManager != null) {

                                            progressDialog.dismiss();
                                        }
                                        Toast.makeText(activity, activity.getString(R.string.msg_sharefail) + ";code=" + string, Toast.LENGTH_SHORT).show();
                                    }
                                });
                                return;
                            }
                        }
                        // Reached when there is no body, or when the body lacks that marker.
                        ThreadUtils.runOnMain(new Runnable() {
                            @Override
                            public void run() {
                                if (fragmentManager != null) {
                                    progressDialog.dismiss();
                                }
                                Toast.makeText(activity, R.string.msg_sharesuccess, Toast.LENGTH_SHORT).show();
                            }
                        });
                    } else {
                        // The status code and message are copied out and the response is closed
                        // before posting, because the main-thread block needs only those two
                        // values.
                        final int code = response.code();
                        final String message = response.message();
                        response.close();
                        ThreadUtils.runOnMain(new Runnable() {
                            @Override
                            public void run() {
                                if (fragmentManager != null) {
                                    progressDialog.dismiss();
                                }
                                Toast.makeText(activity, activity.getString(R.string.msg_sharefail) + ";code=" + code + ";desc=" + message, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                } catch (Exception ex) {
                    // Any exception, including one from reading the file or building the request,
                    // dismisses the dialog and shows the failure toast.
                    Log.e("SinaWeiboShareManage", "doSendGifWithAuthToken: ", ex);
                    ThreadUtils.runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            if (fragmentManager != null) {
                                progressDialog.dismiss();
                            }
                            Toast.makeText(activity, R.string.msg_sharefail, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * The title is the configured share text, or an empty string, but never null.
     */
    ImageObject createImageObject(Bitmap image) {
        ImageObject imageObject = new ImageObject();
        String bitmapDesc = AppSettings.getInstance().getShareSourceText();
        if (!TextUtils.isEmpty(bitmapDesc)) {
            imageObject.title = bitmapDesc;
        } else {
            imageObject.title = "";
        }
        imageObject.setImageObject(image);
        return imageObject;
    }


    /**
     * fileExt must not be null: a null makes equals throw, and the catch turns that into the
     * failure toast. "gif" goes to the upload path, and any other extension is shared as a bitmap
     * through the SDK.
     */
    public void sharePicture(String picPath, Bitmap thumb, String fileExt) {
        try {
            // The app is registered again on every share, in addition to the registration in
            // initWeibo.
            weiboApi.registerApp();
            final File input = new File(picPath);
            if (fileExt.equals("gif")) {
                shareGif(input, thumb);
                return;
            }

            // If a thumb is given, it is sent as the picture itself; the file is decoded only when
            // there is no thumb.
            Bitmap varPicture = thumb;
            if (varPicture == null) {
                varPicture = BitmapFactory.decodeFile(picPath);
                if (varPicture == null) {
                    Log.e("SinaWeiboShareManage", "sharePic: null image");
                    Toast.makeText(activity, R.string.msg_sharefail, Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            Bitmap tmpBitmap = null;
            // Only bitmaps larger than maxImageBytes are scaled to fit 720 by 720. Smaller ones
            // are sent as they are.
            if (varPicture.getByteCount() > maxImageBytes) {
                tmpBitmap = BitmapUtils.scaleBitmap(varPicture, maxImageSize, maxImageSize);
            } else {
                tmpBitmap = varPicture;
            }
            WeiboMultiMessage messageObject = new WeiboMultiMessage();
            messageObject.imageObject = createImageObject(tmpBitmap);

            //用transaction唯一标识一个请求
            SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
            request.transaction = String.valueOf(System.currentTimeMillis());
            request.multiMessage = messageObject;
            AuthInfo authInfo = new AuthInfo(activity, AppSettings.getInstance().getWeiboAppKey(), authRedirectUrl, "all");
            Oauth2AccessToken accessToken = WeiboTokenStore.readAccessToken(activity);
            // When no token is stored, an empty string is passed. If the listener's onComplete
            // fires, the token it carries is saved for later shares.
            String token = "";
            if (accessToken != null) {
                token = accessToken.getToken();
            }
            weiboApi.sendRequest(activity, request, authInfo, token, new WeiboAuthListener() {

                @Override
                public void onWeiboException(WeiboException e) {
                    Toast.makeText(activity, R.string.msg_sharefail, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onComplete(Bundle values) {
                    Oauth2AccessToken mAccessToken = Oauth2AccessToken.parseAccessToken(values);
                    WeiboTokenStore.writeAccessToken(activity, mAccessToken);
                    Log.d("SinaWeiboShareManage", "onAuthorizeComplete token = " + mAccessToken.getToken());
                    Toast.makeText(activity, R.string.msg_sharesuccess, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onCancel() {
                    Toast.makeText(activity, R.string.msg_sharecancel, Toast.LENGTH_SHORT).show();
                }
            });

        } catch (Exception e) {
            // Any exception while building or sending the request is logged and ends in the
            // failure toast.
            Log.e("SinaWeiboShareManage", "sharePic: ", e);
            Toast.makeText(activity, R.string.msg_sharefail, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Passes the intent and the handler to the SDK's handleWeiboResponse. initWeibo must have run
     * first.
     */
    public void handleResponse(Intent intent, IWeiboHandler.Response mWeiboHandler) {
        weiboApi.handleWeiboResponse(intent, mWeiboHandler);
    }

    //shareLinkUrl要分享的内容点击后跳转的url 如果有视频是要分享的视频resourcUrl
    //图片对应 thumb 图片的bitmap格式
    public void shareWebpage(MyEmojiFeatureItem shareItem, Bitmap thumb) {
        // Builds a link card rather than an image. The title falls back to fixed text when empty,
        // and the link may be replaced by a video URL.
        WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
        WebpageObject mediaObject = new WebpageObject();
        String title = shareItem.title;

        if (TextUtils.isEmpty(shareItem.title)) {
            title = "分享一段搞笑图片，点击查看";
        }
        String url = shareItem.shareLinkUrl;

        // The video link is used only when hasVideo is set and the large media list has at least
        // one entry. Otherwise shareLinkUrl is kept, even if it is null.
        if (shareItem.hasVideo && shareItem.mediaLargeList != null && shareItem.mediaLargeList.size() > 0) {
            url = shareItem.mediaLargeList.get(0).resourcUrl;
        }

        //如果分享视频要设置连接到一个地址，首先检查有没有完整的视频连接URL，没有的话再用帖子的URL
        // video对应的是shareItem中的mediea对象
        mediaObject.actionUrl = url;//该data的连接地址
        // A new GUID for each share identifies the media object.
        mediaObject.identify = Utility.generateGUID();
        mediaObject.title = title;
        mediaObject.description = null;

        // 设置缩略图
        mediaObject.setThumbImage(thumb);
        mediaObject.defaultText = "表情in";
        weiboMessage.mediaObject = mediaObject;

        SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
        request.transaction = String.valueOf(System.currentTimeMillis());
        request.multiMessage = weiboMessage;
        AuthInfo authInfo = new AuthInfo(activity, AppSettings.getInstance().getWeiboAppKey(), authRedirectUrl, "all");
        // Token handling and the listener work as in sharePicture: an empty token when none is
        // stored, and the token saved on completion.
        Oauth2AccessToken accessToken = WeiboTokenStore.readAccessToken(activity);
        String token = "";
        if (accessToken != null) {
            token = accessToken.getToken();
        }
        weiboApi.sendRequest(activity, request, authInfo, token, new WeiboAuthListener() {

            @Override
            public void onWeiboException(WeiboException e) {
                Toast.makeText(activity, R.string.msg_sharefail, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onComplete(Bundle values) {
                Oauth2AccessToken mAccessToken = Oauth2AccessToken.parseAccessToken(values);
                WeiboTokenStore.writeAccessToken(activity, mAccessToken);
                Log.d("SinaWeiboShareManage", "onAuthorizeComplete token = " + mAccessToken.getToken());
                Toast.makeText(activity, R.string.msg_sharesuccess, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancel() {
                Toast.makeText(activity, R.string.msg_sharecancel, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
