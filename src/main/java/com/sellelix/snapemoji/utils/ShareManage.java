/*
 * Share and save helpers for emoji items. Most flows go through shareAfterDownload, which checks
 * the storage permission, downloads the item's high-quality file through DataLayer and shows a
 * progress dialog. It may then convert the file to GIF, PNG or MP4 before handing a local path and
 * extension to a ShareResultCallback. Each platform method supplies that callback and turns the
 * result into a target-specific action: an explicit ACTION_SEND intent, a Tencent SDK call, a
 * WeiboShareManager call or a MediaStore save. The other helpers build email intents, list
 * share-capable packages and check whether the com.tencent.mm client is installed.
 */
package com.sellelix.snapemoji.utils;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.facebook.common.internal.Preconditions;
import com.sellelix.snapemoji.MainActivity;
import com.sellelix.snapemoji.R;
import com.sellelix.snapemoji.data.MyEmojiFeatureItem;
import com.sellelix.snapemoji.data.MyEmojiItem;
import com.sellelix.snapemoji.data.MyMediaInfoItem;
import com.sellelix.snapemoji.mode.AppSettings;
import com.sellelix.snapemoji.mode.DataLayer;
import com.sellelix.snapemoji.mode.MyImageManage;
import com.sellelix.snapemoji.mode.Statistics;
import com.sellelix.snapemoji.network.HttpManage;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import layout.MyProgressDialogFragment;
import layout.onekey.OneKeyContentFragment;
import pl.droidsonroids.gif.GifDrawable;

public class ShareManage {
    /**
     * Tag used by every Log call in this class.
     */
    public static String logTag = "MyShareManage";

    /**
     * Hands the bitmap to WeixinShareManager with scene argument 1 and shows the generic
     * share-failure toast only when that call returns false.
     */
    public static void shareBitmapToWechat(Bitmap bitmap, Activity activity) {
        if (!WeixinShareManager.getInstance(activity).shareBitmap(bitmap, 1)) {
            Toast.makeText(activity, activity.getString(R.string.msg_sharefail), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same pattern as shareBitmapToWechat, but for plain text with scene argument 0; success is
     * whatever shareText reports synchronously.
     */
    public static void shareTextToWechat(String text, Activity activity) {
        if (!WeixinShareManager.getInstance(activity).shareText(text, 0)) {
            Toast.makeText(activity, activity.getString(R.string.msg_sharefail), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Downloads the item's best image URL, then shares the local file plus a bitmap of the
     * drawable through WeixinShareManager. A null item is only logged. Failures surface as toasts
     * from three places: the download, a false return from shareItem, and a false asynchronous
     * result.
     */
    public static void shareToWechatEmoji(MyEmojiItem myEmojiItem, final Drawable drawable, final Activity activity) {
        if (myEmojiItem == null) {
            Log.e(logTag, "shareToWechat: null emoji");
            return;
        }
        // getBestImageUrl picks the URL here; shareAfterDownload uses getHqUrl instead, so the two
        // flows may fetch different files.
        String hqUrl = AppSettings.getInstance().getBestImageUrl(myEmojiItem);
        // Converted once before the download so the same bitmap is captured by both the
        // FileShareItem and the shareItem call.
        final Bitmap bitmap = BitmapUtils.drawableToBitmap(drawable);
        final String fileExt = myEmojiItem.fileExt;
        DataLayer.getInstance().downloadFile(hqUrl, new DataLayer.LoadCallback() {
            @Override
            public void onFinish(Object object, int cacheType) {
                String resultPath = (String) object;
                handleDownloaded(resultPath, cacheType);

            }

            // The file path comes from DataLayer's onFinish; fileExt is the item's own extension,
            // not one detected from the downloaded bytes.
            public void handleDownloaded(String path, int cacheType) {
                WeixinShareManager.FileShareItem fileShareItem = new WeixinShareManager.FileShareItem(path, bitmap, fileExt);
                // A false return means the share could not start; a later onResult(false) means it
                // started but failed, so both paths show the same toast.
                if(!WeixinShareManager.getInstance(activity).shareItem(fileShareItem, 1, bitmap, new WeixinShareManager.ShareCallback() {
                    @Override
                    public void onResult(final boolean success) {
                        // Posts to the main thread so the toast is created there whichever thread
                        // delivers onResult.
                        ThreadUtils.runOnMain(new Runnable() {
                            @Override
                            public void run() {
                                if (!success) {
                                    Toast.makeText(activity, activity.getString(R.string.msg_sharefail), Toast.LENGTH_SHORT).show();
                                }

                            }
                        });
                    }
                })) {
                    Toast.makeText(activity, activity.getString(R.string.msg_sharefail), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onProgress(String url, long progress, long totalSize, int cacheType) {
            }

            @Override
            public void onFailed(HttpManage.eTYNetworkStatus status, Exception e, int cacheType) {
                // getStatusMessage maps the network status to user-visible text; the exception
                // itself is not shown.
                Toast.makeText(activity, DataLayer.getInstance().getStatusMessage(status), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Shares a file through explicit intents to com.tencent.mm's ShareImgUI activity.
     * shareAfterDownload is called with checkSize true, so large WebP items can come back as MP4.
     * MP4 results go out as a video stream. Other results are first copied to a path ending in the
     * result extension, then sent as one image (GIF) or as a multi-image send.
     */
    public static void shareToWechatFile(MyEmojiItem myEmojiItem, Drawable originDrawable, final FragmentActivity activity) {
        if (myEmojiItem == null) {
            Log.e(logTag, "shareToWechat: null emoji");
            return;
        }
        // Unlike shareToWechatEmoji, a null drawable is rejected here and throws before any
        // download starts.
        Preconditions.checkArgument(originDrawable != null);
        // bitmap and fileExt are computed but the callback below works only from the path and
        // resultExt it receives.
        final Bitmap bitmap = BitmapUtils.drawableToBitmap(originDrawable);
        final String fileExt = myEmojiItem.fileExt;
        shareAfterDownload(myEmojiItem, originDrawable, activity, true, new ShareResultCallback() {
            @Override
            public void onSuccess(String origString, String path, String resultExt) {
                // An MP4 result can only come from the size-triggered conversions in
                // shareAfterDownload, which return the converted video path.
                if (resultExt.equals("mp4")) {
                    Intent shareIntent = new Intent();
                    ComponentName comp = new ComponentName("com.tencent.mm",
                            "com.tencent.mm.ui.tools.ShareImgUI");
                    shareIntent.setComponent(comp);
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.setType("video/mp4");
                    try {
                        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
                        activity.startActivity(shareIntent);
                    } catch (Exception e) {
                        Toast.makeText(activity, R.string.msg_sharefail, Toast.LENGTH_SHORT).show();
                    }
                    // MP4 handling ends here; the copy-and-send logic below applies only to image
                    // results.
                    return;
                }
                ArrayList<Uri> imageUris = new ArrayList<Uri>();
                String origPath = path;
                //把文件复制到带有结果扩展名的相同路径下再分享
                String copyPath = DataLayer.getInstance().getLocalFilePathWithExtension(origString, resultExt);
                if (!TextUtils.isEmpty(copyPath)) {
                    if (!FileUtils.fileExists(copyPath)) {
                        try {
                            FileUtils.copyFileIfExists(origPath, copyPath);
                            origPath = copyPath;
                        } catch (IOException e) {
                            e.printStackTrace();
                            origPath = path;
                        }
                    } else {
                        origPath = copyPath;
                    }
                }
                // An empty path leaves imageUris empty, which makes sendSingleImage throw on
                // get(0).
                if (!TextUtils.isEmpty(origPath)) {
                    File imageFileToShare = new File(origPath);
                    Uri uri = Uri.fromFile(imageFileToShare);
                    imageUris.add(uri);
                }
                // The install check uses OneKeyContentFragment.isAppInstalled; the toast is shown
                // through MainActivity's instance rather than the passed activity.
                if (!OneKeyContentFragment.isAppInstalled(activity, "com.tencent.mm")) {
                    Toast.makeText(MainActivity.getInstance(), "请安装微信客户端", Toast.LENGTH_SHORT).show();
                } else {
                    // GIF goes through a single ACTION_SEND; every other extension (PNG, JPG,
                    // etc.) goes through ACTION_SEND_MULTIPLE with the one-element list.
                    if (resultExt.equals("gif")) {
                        sendSingleImage(activity, imageUris, "com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI");
                    } else {
                        sendMultipleImages(activity, imageUris, "com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI");
                    }
                }
            }

            @Override
            public void onFailure(String origString, String message) {
                // The message is the exception text or download status text that
                // shareAfterDownload put together.
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();

            }
        });
    }

    /**
     * Routes a feature to a platform by name. A null feature or an empty toWhere is only logged.
     * Only "sinaweibo" (any case) downloads first and decides between DataLayer.shareEmojiFeature
     * and a native picture share. Every other toWhere goes straight to shareEmojiFeature with a
     * bitmap of the drawable.
     */
    public static void shareFeatureToPlatform(MyEmojiFeatureItem feature, final Drawable drawable, final FragmentActivity activity, final String toWhere) {
        if (feature == null || TextUtils.isEmpty(toWhere)) {
            Log.e(logTag, "emoji or towhere is null.");
            return;
        }
        String localUrl = AppSettings.getInstance().getBestImageUrl(feature);
        // Video features with a non-empty mediaLargeList use the first preview image's resourcUrl
        // instead of the best image URL. With no preview images localUrl becomes null, which skips
        // the download below.
        if (feature.hasVideo && feature.mediaLargeList != null && feature.mediaLargeList.size() > 0) {
            List<MyMediaInfoItem> items = feature.mediaPreviewImageList;
            if (items != null && items.size() > 0) {
                String resUrl = items.get(0).resourcUrl;
                localUrl = resUrl;
            } else {
                localUrl = null;
            }
        }
        // Only this branch downloads first; the comparison ignores case, so "SinaWeibo" also
        // matches.
        if (toWhere.equalsIgnoreCase("sinaweibo")) {
            if (localUrl != null) {
                final Bitmap bitmap = BitmapUtils.drawableToBitmap(drawable);
                DataLayer.getInstance().downloadFile(localUrl, new DataLayer.LoadCallback() {
                    @Override
                    public void onFinish(Object object, int cacheType) {
                        String resultPath = (String) object;
                        handleDownloaded(resultPath, cacheType);

                    }

                    public void handleDownloaded(String path, int cacheType) {
                        // Video features always take the link method. Other features take it only
                        // when isOverSizeLimit reports the downloaded file is over 10 units;
                        // smaller files are shared natively via shareWithBitmap.
                        boolean sizeCheckFlag = (!feature.hasVideo || feature.mediaLargeList == null || feature.mediaLargeList.size() <= 0) ? isOverSizeLimit(path) : true;
                        if (sizeCheckFlag) {
                            Log.e(logTag, "case link method");
                            DataLayer.getInstance().shareEmojiFeature(feature, bitmap, "sinaweibo");
                        } else {
                            Log.e(logTag, "case default method");
                            // feature is passed where a MyEmojiItem is expected, so
                            // MyEmojiFeatureItem must be a MyEmojiItem subtype.
                            shareWithBitmap(feature, drawable, activity, bitmap);
                        }
                    }

                    @Override
                    public void onProgress(String url, long progress, long totalSize, int cacheType) {
                    }

                    @Override
                    public void onFailed(HttpManage.eTYNetworkStatus status, Exception e, int cacheType) {
                        Toast.makeText(activity, DataLayer.getInstance().getStatusMessage(status), Toast.LENGTH_SHORT).show();
                    }
                });
            } else {
                // With no URL to download (a video feature without preview images), the link
                // method is used directly.
                Bitmap bitmap = BitmapUtils.drawableToBitmap(drawable);
                DataLayer.getInstance().shareEmojiFeature(feature, bitmap, "sinaweibo");
            }
        } else {
            Bitmap bitmap = BitmapUtils.drawableToBitmap(drawable);
            DataLayer.getInstance().shareEmojiFeature(feature, bitmap, toWhere);
        }
    }

    /**
     * Returns true only when the file size reported by FileSizeUtils with unit argument 3 is
     * strictly above 10. Sizes 10.0 and below give false. An empty path, or any exception while
     * sizing, also gives false.
     */
    private static boolean isOverSizeLimit(String path) {
        boolean res = false;
        double defaultSize = 10;
        if (!TextUtils.isEmpty(path)) {
            // The downloaded path is mapped through getLocalFilePathFromUrl before sizing, so the
            // size read is of whatever file that lookup returns.
            String tempSavePath = DataLayer.getInstance().getLocalFilePathFromUrl(path);
            try {
                double releatSize = FileSizeUtils.getFileSize(tempSavePath, 3);
                Log.e(logTag, "defaultSize:" + defaultSize + ",releatSize:" + releatSize);
                // Double.compare gives a strict greater-than: 10.5 vs 10 is positive, so res
                // becomes true; 10.0 vs 10 is 0, so res stays false.
                if (Double.compare(releatSize, defaultSize) > 0) {
                    Log.e(logTag, "res1" + res);
                    res = true;
                }
                Log.e(logTag, "res2" + res);
            } catch (Exception e) {

            }
        }
        return res;
    }

    /**
     * Downloads through shareAfterDownload without size checks, then hands the local path, a
     * bitmap and the result extension to WeiboShareManager.sharePicture. originBitmap wins when
     * non-null; otherwise the drawable is converted.
     */
    public static void shareWithBitmap(MyEmojiItem myEmojiItem, Drawable drawable, final FragmentActivity activity, Bitmap originBitmap) {
        final String fileExt = myEmojiItem.fileExt;
        final Bitmap bitmap = originBitmap == null ? BitmapUtils.drawableToBitmap(drawable) : originBitmap;
        shareAfterDownload(myEmojiItem, drawable, activity, false, new ShareResultCallback() {
            @Override
            public void onSuccess(String origString, String path, String resultExt) {
                // resultExt comes from shareAfterDownload, so a WebP item arrives here as gif or
                // png, not webp.
                WeiboShareManager.getInstance().sharePicture(path, bitmap, resultExt);
            }

            @Override
            public void onFailure(String origString, String message) {
                Toast.makeText(activity, R.string.msg_sharefail, Toast.LENGTH_SHORT).show();
            }
        });


    }

    /**
     * Shares the downloaded local file through the Tencent SDK's shareToQQ, with outcome toasts
     * handled by QqShareListener. A fresh Tencent instance is created with the configured app id
     * on each success.
     */
    public static void shareToQqFriends(MyEmojiItem myEmojiItem, Drawable drawable, final FragmentActivity activity) {
        shareAfterDownload(myEmojiItem, drawable, activity, false, new ShareResultCallback() {
            @Override
            public void onSuccess(String origString, String path, String resultExt) {
                // Created inside onSuccess so the SDK instance is only built once a local file
                // exists.
                Tencent tencent = Tencent.createInstance(AppSettings.getInstance().getQqAppId(), activity);
                final Bundle params = new Bundle();
                // The bundle keys and the req_type and cflag values are passed to the SDK exactly
                // as written here.
                params.putString("imageLocalUrl", path);
                params.putString("appName", "aaaa");
                params.putInt("req_type", 5);
                params.putInt("cflag", 1);
                tencent.shareToQQ(activity, params, new QqShareListener(activity));
            }

            @Override
            public void onFailure(String origString, String message) {
                Toast.makeText(activity, activity.getString(R.string.share_friends_failed), Toast.LENGTH_SHORT).show();
            }
        });
        // Runs right after the download starts, not after it completes, so usage is recorded even
        // when the share later fails.
        DataLayer.getInstance().addToUsed(myEmojiItem,"QQ","");
    }

    /**
     * Same download and copy-with-extension steps as the file path in shareToWechatFile, then one
     * explicit ACTION_SEND to com.tencent.mobileqq's JumpActivity. Usage is recorded immediately
     * under the same "QQ" label as shareToQqFriends.
     */
    public static void shareToQq(MyEmojiItem myEmojiItem, Drawable drawable, final FragmentActivity activity) {
        shareAfterDownload(myEmojiItem, drawable, activity, false, new ShareResultCallback() {
            @Override
            public void onSuccess(String origString, String path, String resultExt) {
                ArrayList<Uri> imageUris = new ArrayList<Uri>();
                String origPath = path;
                // Copies the file to a path with the result extension, or reuses that copy if it
                // already exists. On IOException the original download path is kept.
                String copyPath = DataLayer.getInstance().getLocalFilePathWithExtension(origString, resultExt);
                if (!TextUtils.isEmpty(copyPath)) {
                    if (!FileUtils.fileExists(copyPath)) {
                        try {
                            FileUtils.copyFileIfExists(origPath, copyPath);
                            origPath = copyPath;
                        } catch (IOException e) {
                            e.printStackTrace();
                            origPath = path;
                        }
                    } else {
                        origPath = copyPath;
                    }
                }
                if (!TextUtils.isEmpty(origPath)) {
                    File imageFileToShare = new File(origPath);
                    Uri uri = Uri.fromFile(imageFileToShare);
                    imageUris.add(uri);
                }
                // Checks the package before sending, because the explicit component would
                // otherwise fail when startActivity runs.
                if (!OneKeyContentFragment.isAppInstalled(activity, "com.tencent.mobileqq")) {
                    Toast.makeText(MainActivity.getInstance(), "请安装QQ客户端", Toast.LENGTH_SHORT).show();
                } else {
                    sendSingleImage(activity, imageUris, "com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity");
                }
            }

            @Override
            public void onFailure(String origString, String message) {
                Toast.makeText(activity, activity.getString(R.string.share_friends_failed), Toast.LENGTH_SHORT).show();
            }
        });
        DataLayer.getInstance().addToUsed(myEmojiItem,"QQ","");
    }

    public static void sendMultipleImages(Context context, ArrayList<Uri> imageUris, String packageName, String className) {
        Intent sendIntent = new Intent();
        ComponentName comp = new ComponentName(packageName, className);
        sendIntent.setComponent(comp);
        sendIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
        sendIntent.setType("image/*");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "来自于表情in的分享");
        sendIntent.putExtra(Intent.EXTRA_TEXT, "来自于表情in的分享 ");
        try {
            // The whole Uri list goes into EXTRA_STREAM as a parcelable ArrayList, so an empty
            // list still starts the activity.
            sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
            context.startActivity(sendIntent);
        } catch (Exception e) {
            Toast.makeText(context, R.string.msg_sharefail, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Single-image variant of sendMultipleImages. It needs at least one Uri, and exceptions from
     * startActivity, such as ActivityNotFoundException, propagate to the caller because nothing
     * here catches them.
     */
    public static void sendSingleImage(Context context, ArrayList<Uri> imageUris, String packageName, String className) {
        Intent sendIntent = new Intent();
        ComponentName comp = new ComponentName(packageName, className);
        sendIntent.setComponent(comp);
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("image/*");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "来自于表情in的分享");
        sendIntent.putExtra(Intent.EXTRA_TEXT, "来自于表情in的分享 ");
        // Only the first Uri is sent; any further entries are ignored.
        sendIntent.putExtra(Intent.EXTRA_STREAM, imageUris.get(0));
        context.startActivity(sendIntent);
    }

    /**
     * Shares through the system chooser after putting the image into MediaStore. JPG and JPEG
     * results re-encode the drawable's bitmap. Other results save the downloaded file through
     * ImageSaver. In both branches the MediaStore DATA path is stored in AppSettings under
     * "shareMediaStoreUri" before the chooser starts. The trailing String argument is not read.
     */
    public static void shareToSystem(MyEmojiItem emoji, Drawable drawable, final FragmentActivity activity, String s) {
        if (emoji == null) {
            Log.e(logTag, "shareToSystem: null emoji");
            return;
        }
        final String fileExt = emoji.fileExt;
        shareAfterDownload(emoji, drawable, activity, false, new ShareResultCallback() {
            @Override
            public void onSuccess(String origString, final String path, String resultExt) {
                // The non-JPEG type uses the item's fileExt, not resultExt. For example, a WebP
                // item converted to GIF still gets "image/webp" here if its fileExt is webp.
                String mimeType = (resultExt.equals("jpg") || resultExt.equals("jpeg")) ? "image/jpeg" : "image/" + fileExt;
                FileUtils.getCachedFile(path);
                // The JPEG branch shares the drawable's pixels rather than the downloaded file, so
                // a null bitmap ends the share silently.
                if (resultExt.equals("jpg") || resultExt.equals("jpeg")) {
                    final Bitmap bitmap = BitmapUtils.drawableToBitmap(drawable);
                    if (bitmap != null) {
                        try {
                            // saveImageToMediaStore returns a content Uri string; getDataPath then
                            // resolves it to the file path stored in the config.
                            String shareMediaStoreUri = ImageSaver.saveImageToMediaStore(activity.getContentResolver(), bitmap, "", "");
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType(mimeType);
                            Uri uri = Uri.parse(shareMediaStoreUri);
                            String shareMediaStoreTruePath = getDataPath(activity.getContentResolver(), uri);
                            // The stored value can be null when getDataPath fails, because that
                            // method swallows its exceptions.
                            AppSettings.getInstance().setConfig("shareMediaStoreUri", shareMediaStoreTruePath);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            intent.putExtra(Intent.EXTRA_STREAM, uri);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            // startActivityForResult with request code 0 makes the caller's
                            // onActivityResult see the chooser's return.
                            Intent chooser = Intent.createChooser(intent,
                                    activity.getString(R.string.title_systemshare));

                            activity.startActivityForResult(chooser, 0);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(activity, R.string.msg_sharefail, Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    // The "gif" type argument is fixed whatever the result extension, while the
                    // intent type below uses the item's fileExt.
                    ImageSaver.saveImage("gif", path, activity, new ImageSaver.SaveCallback() {
                        @Override
                        public void onSuccess(Uri uri) {
                            try {
                                String shareMediaStoreUri = getDataPath(activity.getContentResolver(), uri);
                                AppSettings.getInstance().setConfig("shareMediaStoreUri", shareMediaStoreUri);
                                Intent intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("image/" + fileExt);
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                intent.putExtra(Intent.EXTRA_STREAM, uri);
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                Intent chooser = Intent.createChooser(intent,
                                        activity.getString(R.string.title_systemshare));
                                activity.startActivityForResult(chooser, 0);
                            } catch (Exception e) {
                                e.printStackTrace();
                                Toast.makeText(activity, R.string.msg_sharefail, Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onFailure() {
                            Toast.makeText(activity, R.string.msg_sharefail, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }

            @Override
            public void onFailure(String origString, String message) {

            }
        });
    }

    /**
     * Queries the DATA column for the Uri and returns its first row's value. Every failure returns
     * null: a null cursor, a missing column or an empty result all throw inside the try and are
     * swallowed. The cursor is closed in every case.
     */
    public static String getDataPath(ContentResolver contentResolver, Uri uri) {
        Cursor cursor = null;
        String data = null;
        try {
            cursor = contentResolver.query(uri, new String[]{MediaStore.Images.ImageColumns.DATA},
                    null, null, null);
            int image_index = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA);
            // The return value of moveToFirst is not checked; on an empty cursor getString throws
            // and the method returns null.
            cursor.moveToFirst();
            data = cursor.getString(image_index);
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return data;
    }

    /**
     * Downloads (or converts) the item through shareAfterDownload and saves the result to the
     * gallery via ImageSaver using the result extension, with a toast for each outcome. Download
     * and conversion failures show nothing here.
     */
    public static void saveToGallery(MyEmojiItem emoji, Drawable drawable, final FragmentActivity activity) {
        String imageUrl = AppSettings.getInstance().getBestImageUrl(emoji);
        shareAfterDownload(emoji, drawable, activity, false, new ShareResultCallback() {
            @Override
            public void onSuccess(String origString, String path, String fileExt) {
                // fileExt here is the result extension from shareAfterDownload, e.g. "gif" for a
                // converted WebP.
                ImageSaver.saveImage(fileExt, path, activity, new ImageSaver.SaveCallback() {
                    @Override
                    public void onSuccess(Uri uri) {
                        Toast.makeText(activity, R.string.save_success, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onFailure() {
                        Toast.makeText(activity, R.string.save_fail, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onFailure(String origString, String message) {

            }
        });
    }

    /**
     * A feature is saved exactly like any other emoji item; this overload only narrows the
     * argument type.
     */
    public static void saveImage(MyEmojiFeatureItem feature, Drawable drawable, FragmentActivity activity) {
        saveToGallery(feature, drawable, activity);
    }

    /**
     * Called by sendEmail when no activity can handle the chooser intent.
     */
    public static interface ActivityNotFoundCallback {
        public void onNotFound();
    }

    /**
     * Sends a message/rfc822 intent addressed to the configured feedback address through a
     * chooser. When no installed package whose name contains "mail" handles that type, a hint
     * toast is shown but the chooser is still launched. Only ActivityNotFoundException reaches the
     * optional callback.
     */
    public static void sendEmail(final String subject, final String body, Context context, ActivityNotFoundCallback callback) {
        final Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{AppSettings.getInstance().getFeedbackEmail()});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, body);
        try {
            // This count covers only package names containing "mail"; a mail client under another
            // package name still triggers the toast.
            if (queryShareApps("mail", context, "message/rfc822").size() < 1) {
                Toast.makeText(context, R.string.email_client_need, Toast.LENGTH_SHORT).show();
            }
            // A chooser normally exists even when no app matches, so the callback is reached only
            // if startActivity itself throws ActivityNotFoundException.
            context.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
        } catch (ActivityNotFoundException e) {
            if (callback != null) {
                callback.onNotFound();
            }
        }
    }

    /**
     * Returns the distinct package names of activities that accept ACTION_SEND with the given MIME
     * type, in resolver order. Only packages whose name contains include are kept. A null or empty
     * include keeps every package.
     */
    public static List<String> queryShareApps(String include, Context context, String type) {
        PackageManager packageManager = context
                .getPackageManager();
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType(type);
        List<ResolveInfo> resInfo = packageManager.queryIntentActivities(
                sendIntent, 0);
        List<String> apps = new ArrayList<String>();
        for (ResolveInfo ri : resInfo) {
            // Entries without activityInfo or a package name are skipped, so a null package name
            // can never reach contains.
            if (ri.activityInfo != null && ri.activityInfo.packageName != null && (include == null || include.length() < 1 || ri.activityInfo.packageName.contains(include))) {
                // Several activities in one package resolve separately; indexOf keeps only the
                // first occurrence, e.g. two entries for one package give one list item.
                if (apps.indexOf(ri.activityInfo.packageName) < 0) {
                    apps.add(ri.activityInfo.packageName);
                }
            }
        }
        return apps;
    }

    /**
     * Registers the configured app id on a new IWXAPI instance before querying it. Returns true
     * only when the client is installed and also reports API support.
     */
    public static boolean isWechatInstalled(Context context) {
        IWXAPI api = WXAPIFactory.createWXAPI(context, null);
        api.registerApp(AppSettings.getInstance().getWechatAppId());
        return api.isWXAppInstalled() && api.isWXAppSupportAPI();
    }

    /**
     * Shows one toast per shareToQQ outcome (cancel, complete, error) on the activity it was built
     * with; the response and error details are not inspected.
     */
    private static class QqShareListener implements IUiListener {
        Activity activity;

        public QqShareListener(Activity activity) {
            Preconditions.checkArgument(activity != null);
            this.activity = activity;
        }

        @Override
        public void onCancel() {
            Toast.makeText(activity, activity.getString(R.string.share_friends_cancel), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onComplete(Object response) {
            Toast.makeText(activity, activity.getString(R.string.share_friends_ok), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onError(UiError e) {
            Toast.makeText(activity, activity.getString(R.string.share_friends_failed), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Central download-and-convert step used by most share methods. Without WRITE_EXTERNAL_STORAGE
     * it only shows an alert and never calls the callback. Otherwise it downloads the HQ URL
     * (falling back to the best image URL) behind a progress dialog. WebP resources become MP4,
     * GIF or PNG. Other files pass through, or become MP4 when a GifDrawable is large. Each
     * successful path dismisses the dialog before calling the callback.
     */
    public static void shareAfterDownload(final MyEmojiItem myEmojiItem, final Drawable originDrawable, final FragmentActivity activity, final boolean checkSize, final ShareResultCallback callback) {


        int storePermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // The preconditions are checked only when permission is granted, so a null callback or
        // item goes unnoticed on the denied path.
        if (storePermission != PackageManager.PERMISSION_GRANTED) {
            AppSettings.getInstance().showAlert("提醒", "分享功能需要存储权限，请到应用程序管理开启", activity);
        } else {
            Preconditions.checkArgument(callback != null);
            Preconditions.checkArgument(myEmojiItem != null);
            String hqUrl = AppSettings.getInstance().getHqUrl(myEmojiItem);
            //downloadurl有可能为null
            if (hqUrl == null) {
                hqUrl = AppSettings.getInstance().getBestImageUrl(myEmojiItem);
            }
            final FragmentManager fm = activity.getSupportFragmentManager();
            // The dialog is dismissed on every completion path below; the only exceptions are the
            // two conversion-failure branches, which dismiss it from the IO thread.
            final MyProgressDialogFragment progress = new MyProgressDialogFragment();
            progress.show(fm, activity.getString(R.string.startdownloadfile));
            // url (the share URL) and downloadKey (the HQ URL) can differ. url decides the GIF
            // type and the WebP target path, while downloadKey is what gets downloaded.
            final String url = AppSettings.getInstance().getShareUrl(myEmojiItem);
            final String extension = FileUtils.getFileExtension(url);
            // 2 表示gif, 1 表示其他类型
            final int fileType = extension != null ? "gif".contains(extension.toLowerCase()) ? 2 : 1 : 1;
            final String downloadKey = hqUrl;
            DataLayer.getInstance().downloadFile(hqUrl, new DataLayer.LoadCallback() {

                @Override
                public void onFinish(Object object, int cacheType) {
                    String resultPath = (String) object;
                    handleDownloaded(resultPath, cacheType);
                }

                public void handleDownloaded(final String path, final int cacheType) {
                    try {
                        // isWebpResource decides by item and key whether the download needs
                        // converting rather than being shared as is.
                        if (AppSettings.getInstance().isWebpResource(myEmojiItem, downloadKey)) {
                            String shareUrl;
                            // With no share URL, the converted output goes to a local path named
                            // after resId with a gif suffix; otherwise it goes to the cache path
                            // DataLayer maps the share URL to.
                            if (TextUtils.isEmpty(url)) {
                                shareUrl = FileUtils.resolveImagePath(myEmojiItem.resId + ".gif", activity);
                            } else {
                                shareUrl = DataLayer.getInstance().getLocalFilePathFromUrl(url);
                            }
                            if (TextUtils.isEmpty(shareUrl)) {
                                throw new Exception("Failed to create nonwebpshareurl");
                            }
                            // GIF items, and items without a drawable to rasterize, are converted
                            // from the downloaded file. Everything else is saved from the drawable
                            // as PNG.
                            if (fileType > 1 || originDrawable == null) {

                                int maxBytes = 0;
                                if (checkSize) {
                                    // The size is in KiB when taken from the item, e.g. 15,728,640
                                    // bytes / 1024 = 15360, above the 10240 threshold, so MP4
                                    // conversion runs. Otherwise FileSizeUtils with unit argument
                                    // 2 supplies it.
                                    maxBytes = myEmojiItem.hqFileSizeInBytes > 0 ? (int) (myEmojiItem.hqFileSizeInBytes / 1024) : (int) (FileSizeUtils.getFileSize(path, 2));
                                    if (Double.compare(maxBytes,(double)10*1024)>0) {
                                        ThreadUtils.getIoPool().execute(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    // An existing MP4 at this path is reused: result
                                                    // stays 0 and the conversion is skipped.
                                                    String videoPath = FileUtils.resolveImagePath(myEmojiItem.resId.toLowerCase() + ".mp4", activity);
                                                    int result = 0;
                                                    if (!FileUtils.fileExists(videoPath)) {
                                                        result = MyImageManage.getInstance().convertToMp4(path, videoPath);
                                                    }
                                                    // A negative result reports a statistic, shows a
                                                    // toast and deletes the partial video, and the
                                                    // callback is not invoked.
                                                    if (result < 0) {
                                                        progress.dismiss();
                                                        Statistics.getInstance().reportActionCount("web转MP4失败", "分享时转换");
                                                        ThreadUtils.runOnMain(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                Toast.makeText(activity, R.string.msg_sharefail, Toast.LENGTH_SHORT).show();
                                                            }
                                                        });
                                                        new File(videoPath).delete();
                                                    } else {
                                                        ThreadUtils.runOnMain(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                progress.dismiss();
                                                                callback.onSuccess(url, videoPath, "mp4");
                                                            }
                                                        });
                                                    }
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                    ThreadUtils.runOnMain(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            progress.dismiss();
                                                            callback.onFailure(url, e.getLocalizedMessage());
                                                        }
                                                    });
                                                }
                                            }
                                        });
                                        // Returning here keeps the WebP-to-GIF conversion below
                                        // from also running for oversized items.
                                        return;
                                    }
                                }
                                // Conversion runs on the IO pool, and both outcomes post back to
                                // the main thread before dismissing the dialog and calling the
                                // callback.
                                ThreadUtils.getIoPool().execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            boolean result = MyImageManage.getInstance().convertWebpToGif(path, shareUrl);
                                            if (result) {
                                                ThreadUtils.runOnMain(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        progress.dismiss();
                                                        callback.onSuccess(url, shareUrl, "gif");
                                                    }
                                                });
                                            } else {
                                                // A failed conversion deletes shareUrl, so a partial
                                                // GIF is not picked up later.
                                                new File(shareUrl).delete();
                                                ThreadUtils.runOnMain(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        progress.dismiss();
                                                        callback.onFailure(url, "Failed to convert to gif");
                                                    }
                                                });
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            ThreadUtils.runOnMain(new Runnable() {
                                                @Override
                                                public void run() {
                                                    progress.dismiss();
                                                    callback.onFailure(url, e.getLocalizedMessage());
                                                }
                                            });
                                        }
                                    }
                                });
                            } else {
                                // Runs synchronously on the calling thread; only the dismiss and
                                // callback are posted to the main thread.
                                BitmapUtils.saveDrawableAsPng(shareUrl, originDrawable);
                                ThreadUtils.runOnMain(new Runnable() {
                                    @Override
                                    public void run() {
                                        progress.dismiss();
                                        callback.onSuccess(url, shareUrl, "png");
                                    }
                                });
                            }
                        } else {
                            // Only an animated GifDrawable for a GIF-type item can be turned into
                            // MP4 here, and only above 10 × 1024 units of size.
                            if (originDrawable != null && originDrawable instanceof GifDrawable && fileType > 1) {
                                double maxBytesD = FileSizeUtils.getFileSize(path, 2);
                                if (Double.compare(maxBytesD,(double)10*1024)>0) {
                                    ThreadUtils.getIoPool().execute(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                String videoPath = FileUtils.resolveImagePath(myEmojiItem.resId.toLowerCase() + ".mp4", activity);
                                                int result = 0;
                                                if (!FileUtils.fileExists(videoPath)) {
                                                    result = MyImageManage.getInstance().convertGifToMp4((GifDrawable) originDrawable, videoPath);
                                                }
                                                if (result < 0) {
                                                    progress.dismiss();
                                                    Statistics.getInstance().reportActionCount("gif转MP4失败", "分享时转换");
                                                    ThreadUtils.runOnMain(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            Toast.makeText(activity, R.string.msg_sharefail, Toast.LENGTH_SHORT).show();
                                                        }
                                                    });
                                                    new File(videoPath).delete();
                                                } else {
                                                    ThreadUtils.runOnMain(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            progress.dismiss();
                                                            callback.onSuccess(url, videoPath, "mp4");
                                                        }
                                                    });
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                ThreadUtils.runOnMain(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        progress.dismiss();
                                                        callback.onFailure(url, e.getLocalizedMessage());
                                                    }
                                                });
                                            }
                                        }
                                    });
                                    return;
                                }
                            }
                            progress.dismiss();
                            // The extension is detected from the file's content first. Only when
                            // detection returns null is it taken from the download URL, so a GIF
                            // stored under a .webp URL still reports gif.
                            String type = FileTypeDetector.getExtension(path);
                            String finalExt = type == null ? FileUtils.getFileExtension(downloadKey) : type;
                            callback.onSuccess(downloadKey, path, finalExt);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        ThreadUtils.runOnMain(new Runnable() {
                            @Override
                            public void run() {
                                progress.dismiss();
                                callback.onFailure(url, e.getLocalizedMessage());
                            }
                        });
                    }
                }

                @Override
                public void onProgress(String url, long progress, long totalSize, int cacheType) {
                }

                @Override
                public void onFailed(HttpManage.eTYNetworkStatus status, Exception e, int cacheType) {
                    // The exception message is preferred; without an exception the failure message
                    // is built from the network status. The callback runs before the dialog is
                    // dismissed.
                    if (e != null) {
                        callback.onFailure(url, e.getLocalizedMessage());
                    } else {
                        callback.onFailure(url, "Failed to download url,status:" + DataLayer.getInstance().getStatusMessage(status));
                    }
                    progress.dismiss();
                }
            });
        }

    }

    /**
     * Result of shareAfterDownload. origString is the URL the result was derived from (share URL
     * or download key), path is a local file, and fileExt is the extension of that file's content,
     * such as gif, png or mp4.
     */
    public static interface ShareResultCallback {
        public void onSuccess(String origString, String path, String fileExt);

        public void onFailure(String origString, String message);
    }
}
