/*
 * Puts images into the device gallery by three routes. saveImageToMediaStore inserts a MediaStore
 * row, writes the bitmap into it as JPEG and adds a small thumbnail row through insertThumbnail.
 * saveImage copies a file, first passed through FileUtils.getCachedFile, into the savelocation
 * folder on external storage. It then asks the media scanner to index the copy and reports the
 * result through SaveCallback on the main thread. saveBitmapAsPng writes a PNG into the same
 * folder, registers it with MediaStore and notifies the scanner.
 */
package com.sellelix.snapemoji.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.sellelix.snapemoji.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ImageSaver {

    /**
     * 保存图片到图库
     */
    public static final String saveImageToMediaStore(ContentResolver cr, Bitmap b, String title, String description) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.ImageColumns.TITLE, title);
        values.put("_display_name", title);
        values.put(MediaStore.Images.ImageColumns.DESCRIPTION, description);
        values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
        // DATE_ADDED is stored in seconds and DATE_TAKEN in milliseconds, both taken from the same
        // clock.
        values.put(MediaStore.Images.ImageColumns.DATE_ADDED, Long.valueOf(System.currentTimeMillis() / 1000));
        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());
        Uri uri = null;
        String stringUrl = null;   /* value to be returned */
        try {
            // The row is inserted first to obtain a content URI that can then be opened for
            // writing.
            uri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values); //记录路径
            if (b != null) {
                OutputStream outStream = cr.openOutputStream(uri); //保存Bitmap文件间
                try {
                    // JPEG quality 50 gives a smaller file at the cost of image detail.
                    b.compress(Bitmap.CompressFormat.JPEG, 50, outStream);
                } finally {
                    outStream.close();
                }
                // The row id parsed from the URI lets the system build a mini thumbnail, which
                // insertThumbnail shrinks into a 50x50 micro thumbnail.
                long id = ContentUris.parseId(uri);
                Bitmap miniThumb = MediaStore.Images.Thumbnails.getThumbnail(cr, id, MediaStore.Images.Thumbnails.MINI_KIND, null);
                insertThumbnail(cr, miniThumb, id, 50F, 50F, MediaStore.Images.Thumbnails.MICRO_KIND);
            } else {
                // Without a bitmap, the empty row is removed and null is returned.
                cr.delete(uri, null, null);
                uri = null;
            }
        } catch (Exception e) {
            // Any failure, including one in the thumbnail step, removes the inserted row. Callers
            // therefore get either the URI string of a complete entry or null.
            if (uri != null) {
                cr.delete(uri, null, null);
                uri = null;
            }
        }
        if (uri != null) {
            stringUrl = uri.toString();
        }
        return stringUrl;
    }


    private static final Bitmap insertThumbnail(ContentResolver cr, Bitmap source, long origId, float width, float height, int kind) {
        Matrix matrix = new Matrix();
        // Scale factors map the source to the target size; a 512x384 source gets 50/512 and
        // 50/384, which gives about 50x50.
        matrix.setScale(width / source.getWidth(), height / source.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        //save bytes
        ContentValues values = new ContentValues(4);
        values.put(MediaStore.Images.Thumbnails.KIND, kind);
        values.put(MediaStore.Images.Thumbnails.IMAGE_ID, (int) origId);
        values.put(MediaStore.Images.Thumbnails.HEIGHT, bitmap.getHeight());
        values.put(MediaStore.Images.Thumbnails.WIDTH, bitmap.getWidth());

        // The thumbnail row records its kind, parent image id and final size, and the JPEG bytes
        // are then written into it at full quality.
        Uri uri = cr.insert(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, values);

        try {
            OutputStream outStream = cr.openOutputStream(uri);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
            outStream.close();
        } catch (FileNotFoundException ex) {
            // null is returned when the thumbnail row cannot be opened for writing.
            return null;
        } catch (IOException ex) {
            return null;
        }
        return bitmap;
    }


    /**
     * 保存文件
     *
     * @param absoluteName 文件扩展名
     * @param url          文件路径(Url类型)
     * @param context      Context
     */
    public static final void saveImage(final String absoluteName, final String url, final Context context, final SaveCallback callback) {
        // absoluteName serves as the file extension: the copy is named <current
        // millis>.<absoluteName> and scanned with MIME type image/<absoluteName>.
        String path = FileUtils.getCachedFile(url);
        String dirPath = Environment.getExternalStorageDirectory() + File.separator;
        String dirFile = dirPath + "/" + context.getResources().getString(R.string.savelocation) + "/";  //文件相对路径
        String absolutFile = dirPath + "/" + context.getResources().getString(R.string.savelocation) + "/" + System.currentTimeMillis() + "." + absoluteName;
        File file = new File(path);
        //创建文件夹
        try {
            File destDir = new File(dirFile); //指定的文件目录
            if (!destDir.isDirectory()) {
                destDir.mkdir();
            }
        } catch (Exception e) {
            callback.onFailure();
        }
        // copyFile only logs errors, so the outcome reaches the caller only through the scan
        // callback below.
        FileUtils.copyFile(file, new File(absolutFile));
        //更新相册如下
        MediaScannerConnection.scanFile(context, new String[]{absolutFile}, new String[]{"image/" + absoluteName},
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, final Uri uri) {
                        if (null != callback) {
                            // The scan listener may be called off the main thread, so the result
                            // is posted to the main thread before callback methods run.
                            ThreadUtils.runOnMain(new Runnable() {
                                @Override
                                public void run() {
                                    if (uri != null) {
                                        callback.onSuccess(uri);
                                    } else {
                                        callback.onFailure();
                                    }
                                }
                            });
                        }
                    }
                });
        // The older scan broadcast is sent as well, in addition to the MediaScannerConnection
        // request.
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                Uri.parse("file://" + absolutFile)));
    }


    /**
     * Scan results from saveImage are delivered on the main thread; onSuccess receives the content
     * URI the scanner assigned.
     */
    public static interface SaveCallback {
        void onSuccess(Uri uri);

        void onFailure();
    }

    /**
     * 保存Bitmap为PNG格式
     *
     * @param context Context
     * @param bmp     Bitmap
     * @return {Sting} Path
     */
    public static String saveBitmapAsPng(Context context, Bitmap bmp) {
        String path = null;
        // This is the same savelocation folder under the external storage root that saveImage
        // writes to.
        File appDir = new File(Environment.getExternalStorageDirectory(), context.getResources().getString(R.string.savelocation));
        try {
            if (!appDir.exists()) {
                appDir.mkdir();
            }
        } catch (Exception e) {
        }

        String fileName = System.currentTimeMillis() + ".png";
        File file = new File(appDir, fileName);

        try {
            FileOutputStream fos = new FileOutputStream(file);
            try {
                // PNG is lossless, so the quality value 100 has no effect.
                bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.flush();
            } finally {
                fos.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // 把文件插入到系统图库
        try {
            // insertImage adds a gallery entry from the written file. It is reached even when
            // writing failed, because those errors are only printed; if the file is missing, null
            // is returned and the scanner is not notified.
            MediaStore.Images.Media.insertImage(context.getContentResolver(), file.getAbsolutePath(), fileName, null);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return path;
        }

        // 通知图库更新
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {  //Android 4.4的特殊处理
            // Android 4.4 uses the MediaScanner helper, while other versions send the scan
            // broadcast.
            MediaScanner mMediaScanner = new MediaScanner(context);
            mMediaScanner.scan(file, "png");
        } else {
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + file.getAbsolutePath())));
        }
        path = file.getAbsolutePath();
        return path;
    }
}
