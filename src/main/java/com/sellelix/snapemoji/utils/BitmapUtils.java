/*
 * Static helpers that turn drawables and views into bitmaps, fit sizes and bitmaps into bounds,
 * decode resources, files and URLs at reduced size, and encode bitmaps as PNG or size-capped
 * bytes. Decoding to a size runs in two passes: a bounds-only decode fills the options,
 * calculateInSampleSize picks a power-of-two step from them, and a second decode applies it.
 * saveDrawableAsPng goes through drawableToBitmap and then saveBitmapAsPng. No state is kept
 * between calls. The bClear flags recycle the caller's bitmap, so that bitmap must not be used
 * afterwards.
 */
package com.sellelix.snapemoji.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import com.sellelix.snapemoji.data.MySize;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class BitmapUtils {

    /**
     * Writes the bitmap to the path as PNG, replacing any existing file. Returns compress's own
     * result, or false if opening or writing throws; the finally block closes the stream on both
     * paths. The quality argument has no effect for lossless PNG.
     */
    public static boolean saveBitmapAsPng(String file, Bitmap bitmap) {
        FileOutputStream fOut = null;

        try {
            fOut = new FileOutputStream(file);
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if(fOut != null) {
                try {
                    fOut.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Renders the drawable through drawableToBitmap and writes it with saveBitmapAsPng, turning
     * either failure into a checked Exception with a message. For a BitmapDrawable the drawable's
     * own bitmap is written directly.
     */
    public  static void saveDrawableAsPng(String fileName, Drawable drawable) throws Exception {
        Bitmap bitmap = drawableToBitmap(drawable);

        if(bitmap != null) {
            if (!saveBitmapAsPng(fileName, bitmap)) {
                throw new Exception("Failed to save bitmap to " + fileName);
            }
        } else {
            throw new Exception("Failed to create bitmap from drawable");
        }
    }

    /**
     * Encodes into an in-memory PNG. With bClear the bitmap is recycled only after encoding, so
     * the returned bytes stay valid but the bitmap can no longer be drawn. A bitmap taken from a
     * BitmapDrawable via drawableToBitmap is the drawable's own, so recycling it affects the
     * drawable too.
     */
    public static byte[] toPngBytes(Bitmap bitmap, boolean bClear) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);

        if(bClear) {
            bitmap.recycle();
        }

        byte[] result =  output.toByteArray();

        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return  result;
    }

    /**
     * Works like toPngBytes but aims for at most 32 KiB. Trace: quality starts at 100, and each
     * pass over the limit re-encodes at the current quality and then lowers it by 10, so the
     * attempts run 100, 90, ..., 20. When quality reaches 10 the loop stops and keeps the
     * quality-20 bytes, even if they still exceed 32 KiB.
     */
    public static byte[] toCompressedPngBytes(Bitmap bitmap, boolean bClear) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);

        Log.e("MyTmag", "length1:" + output.toByteArray().length);

        int quity = 100;
        //MAX_BYTE_SIZE = 32K
        // PNG ignores the quality, so a thumbnail over the limit is encoded as JPEG from here on.
        while (output.toByteArray().length > 32 * 1024) {
            if(quity == 10) {
                break;
            }

            // reset empties the buffer so each attempt replaces the previous bytes instead of
            // appending to them.
            output.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quity, output);
            quity -= 10;
        }

        if(bClear) {
            bitmap.recycle();
        }

        Log.e("MyTmag", "length2:" + output.toByteArray().length);

        byte[] result =  output.toByteArray();

        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return  result;
    }

    /**
     * Returns a bitmap for any drawable. A BitmapDrawable's bitmap and a GifDrawable's current
     * frame are returned as they are, shared with the drawable. Any other drawable is rendered
     * into a new transparent ARGB_8888 bitmap.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            final BitmapDrawable bitmapDrawable = ((BitmapDrawable)drawable);
            if (bitmapDrawable.getBitmap()!= null) {
                return bitmapDrawable.getBitmap();
            }
        }

        if (drawable instanceof pl.droidsonroids.gif.GifDrawable) {
            pl.droidsonroids.gif.GifDrawable gifDrawable = (pl.droidsonroids.gif.GifDrawable)drawable;

            Bitmap bitmap = gifDrawable.getCurrentFrame();
            if(bitmap != null) {
                return bitmap;
            }
        }

        Bitmap bitmap;
        // Drawables with no intrinsic size report zero or negative values, so they get a 1x1
        // bitmap and createBitmap never receives invalid dimensions.
        if(drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                    Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.TRANSPARENT);
        } else {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.TRANSPARENT);
        }

        Canvas canvas = new Canvas(bitmap);
        // setBounds changes the drawable's own bounds, and they stay at the bitmap size after this
        // call.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    /**
     * Fits the aspect ratio into the max box, scaling up or down, and returns a new MySize. When
     * either max is not positive, the input object comes back unchanged. Example: 400x200 into
     * 100x100 has ratio 2 and a scaled height of 50, which fits, so the result is 100x50. For
     * 200x400 the ratio is 0.5 and the scaled width is 50, giving 50x100.
     */
    public static MySize scaleSize(MySize size, int maxWidth, int maxHeight) {
        if(maxHeight > 0 && maxWidth > 0) {
            float sourceRatio = (float)size.width / size.height;

            // Wide sizes are fitted to maxWidth first, and all others, square included, to
            // maxHeight. If the derived side exceeds its own limit, the other side is derived
            // instead.
            if(sourceRatio > 1) {
                int scaledHeight = (int)(maxWidth / sourceRatio);

                if(scaledHeight > maxHeight) {
                    maxWidth = (int)(maxHeight * sourceRatio);
                } else {
                    maxHeight = scaledHeight;
                }
            } else {
                int scaledWidth = (int)(maxHeight * sourceRatio);

                if(scaledWidth > maxWidth) {
                    maxHeight = (int)(maxWidth / sourceRatio);
                } else {
                    maxWidth = scaledWidth;
                }
            }

            size = new MySize();
            size.height = maxHeight;
            size.width = maxWidth;
        }
        return size;
    }

    /**
     * Only shrinks. A bitmap already inside the box, or any call with a non-positive max, returns
     * src itself, so the result may be the same object as the input.
     */
    public static Bitmap scaleBitmap(Bitmap src, int maxWidth, int maxHeight) {
        Bitmap scaledBitmap = src;

        if(maxHeight > 0 && maxWidth > 0) {
            int width = scaledBitmap.getWidth();
            int height = scaledBitmap.getHeight();

            if (width > maxWidth || height > maxHeight) {
                float sourceRatio = (float) width / height;
                float targetRatio = (float) maxWidth / maxHeight;
                int destinationW;
                int destinationH;

                // Comparing the two ratios picks the side that binds. Example: 400x200 into
                // 100x100 has source 2 > target 1, so width binds, and filtering gives 100x50.
                if (sourceRatio <= targetRatio) {
                    destinationW = (int) (maxHeight * sourceRatio);
                    destinationH = maxHeight;
                } else {
                    destinationW = maxWidth;
                    destinationH = (int) (maxWidth / sourceRatio);
                }

                scaledBitmap = Bitmap.createScaledBitmap(scaledBitmap, destinationW, destinationH, true);
            }
        }

        return scaledBitmap;
    }

    /**
     * Needs outWidth and outHeight from a bounds-only decode. Returns 1 when the image already
     * fits in both dimensions; otherwise the largest power of two that keeps both sampled
     * dimensions at or above the request. Example: 4000x3000 with a 1000x1000 request: 2000x1500
     * passes, so the value becomes 2; 1000x750 fails on height, so the result is 2.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        Log.e("MyTmag" , "options.outWidth:[" + options.outWidth + "]" + ", options.outHeight:[" + options.outHeight + "]");

        if (height > reqHeight || width > reqWidth) {
            // Double the sample size while both dimensions at the doubled size still reach the
            // requested size
            while ((height / (inSampleSize * 2)) >= reqHeight
                    && (width / (inSampleSize * 2)) >= reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Decodes a drawable resource subsampled toward the max bounds. The first decode returns no
     * bitmap but fills outWidth and outHeight for calculateInSampleSize. Any Exception is logged
     * and the method returns null. Sampling only divides by powers of two, so the result may still
     * be larger than the max.
     */
    public static Bitmap decodeResourceScaled(int res, Context context, int maxWidth, int maxHeight) {
        Bitmap result = null;

        BitmapFactory.Options options = new BitmapFactory.Options();

        try {
            // First pass: decode the bounds only
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(context.getResources(), res, options);

            Log.e("MyTmag", "maxWidth is:" + maxWidth + "maxHeight:" + maxHeight);
            options.inSampleSize = calculateInSampleSize(options, maxWidth, maxHeight);
            Log.e("MyTmag", "options.inSampleSize:" + options.inSampleSize);

            options.inJustDecodeBounds = false;
            result = BitmapFactory.decodeResource(context.getResources(), res, options);
        } catch (Exception e) {
            Log.e("MyTmag", "loadLargeBitmap failed");
        }

        return result;
    }

    /**
     * Fetches the URL over a blocking connection and decodes the response body. Returns null on
     * IOException, and decodeStream returns null when the data is not an image. Android rejects
     * network I/O on the main thread, so call this from a background thread.
     */
    public static Bitmap downloadBitmap(String url) {
        Bitmap bitmap = null;

        try {
            URL aURL = new URL(url);
            URLConnection conn = aURL.openConnection();
            HttpURLConnection urlConnection = (HttpURLConnection)conn;
            urlConnection.setDoInput(true);
            urlConnection.connect();

            InputStream input = urlConnection.getInputStream();
            bitmap = BitmapFactory.decodeStream(input);

            input.close();
        } catch (IOException e) {
            e.printStackTrace();
            bitmap = null;
        }

        return bitmap;
    }

    /**
     * Uses the same two-pass decode as decodeResourceScaled, but for a file path and without a
     * catch. If decoding fails, BitmapFactory sets the bounds to -1, calculateInSampleSize then
     * returns 1, and the second decodeFile returns null.
     */
    public static Bitmap decodeFileScaled(String filename, int maxWidth, int maxHeight) {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filename, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, maxWidth, maxHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        final Bitmap src = BitmapFactory.decodeFile(filename, options);
        return src;
    }

    //将View转换成Bitmap，主要和Canvas联合使用
    public static Bitmap viewToBitmap(View view) {
        // Captures what the view draws at its current size, or returns null for a null view. The
        // view must already be laid out, because createBitmap rejects a zero width or height.
        Bitmap returnedBitmap = null;

        if(view != null) {
            // Define a bitmap with the same size as the view
            returnedBitmap = Bitmap.createBitmap(view.getWidth(),view.getHeight(), Bitmap.Config.ARGB_8888);

            // Bind a canvas to it
            Canvas canvas = new Canvas(returnedBitmap);
            // View.draw renders content shifted by the scroll offset, so translating back places
            // the visible area at the bitmap origin.
            canvas.translate(-view.getScrollX(), -view.getScrollY());

            // draw the view on the canvas
            view.draw(canvas);
        }

        // return the bitmap
        return returnedBitmap;
    }

    /**
     * Scales the bitmap by a single uniform factor. If the source is taller for its width than the
     * view, it is fitted to the view height; otherwise it is fitted to the screen width, not the
     * view width. Example: a 100x200 source (ratio 2) in a 300x300 view: 2 > 1, so the factor is
     * 300/200 = 1.5 and the result is 150x300.
     */
    public static Bitmap scaleToFit(Bitmap sourceBitmap,View view,Activity activity){
        float ratio;
        int bgHeight;
        int bgWidth;
        //获取屏幕尺寸
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int screenWidth = metrics.widthPixels;

        //背景高度和宽度
        bgHeight =  view.getHeight();
        bgWidth = view.getWidth();

        //源图片高度和宽度
        int srcHeight = sourceBitmap.getHeight();
        int srcWidth = sourceBitmap.getWidth();

        //缩放
        if((srcHeight/(srcWidth*1.0f)) > (bgHeight/(bgWidth*1.0f))){
            //高度超出，那以背景高度进行缩放：
            ratio = bgHeight /(srcHeight*1.0f);
        }else{
            //宽度超出，那以屏幕宽度进行缩放：
            ratio = screenWidth/(srcWidth*1.0f);
        }

        // A zero factor, from a zero view height or screen width, returns the source bitmap
        // untouched.
        if(ratio != 0){
            int bitmapWidth = sourceBitmap.getWidth();
            int bitmapHeight = sourceBitmap.getHeight();

            Matrix matrix = new Matrix();
            matrix.postScale(ratio, ratio);

            // The matrix form of createBitmap returns a scaled bitmap, and the source is not
            // recycled here.
            sourceBitmap=Bitmap.createBitmap(
                    sourceBitmap,
                    0, 0, bitmapWidth, bitmapHeight,
                    matrix,
                    true
            );
        }
        return sourceBitmap;
    }


    /**
     * 创建一个填充了指定颜色的圆角位图
     * @param width：宽度，圆角弧度为其一半
     * @param height：高度
     * @param color：填充颜色
     */
    public static Bitmap createRoundedBitmap(int width, int height, int color) {
        Bitmap rkbitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // width/2 is integer division, so an odd width rounds down; width 45 gives a radius of 22.
        float roundPx = width/2;//圆角弧度

        Bitmap roundedBitmap =Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(roundedBitmap);
        Paint paint = new Paint();
        // The rectangle is width by width, so with a radius of width/2 the filled shape is a
        // circle of diameter width at the top. Any height beyond width stays transparent.
        final RectF rectF = new RectF(0,0,width,width);
        paint.setAntiAlias(true);//设置抗锯齿
        paint.setFilterBitmap(true);
        // drawARGB with alpha 0 leaves everything outside the shape fully transparent.
        canvas.drawARGB(0, 0, 0, 0);//填充背景
        paint.setColor(color);//设置画笔颜色
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);//绘制圆角
        rkbitmap.recycle();
        return roundedBitmap;
    }
}
