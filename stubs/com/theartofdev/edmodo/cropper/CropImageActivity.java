/*
 * Stand-in for the crop activity of Android-Image-Cropper 2.x. It shows no crop window: it
 * decodes the source image, crops its centre to the requested aspect ratio (the whole image when
 * the ratio is not fixed), writes the crop in the requested format to a new file in the cache
 * dir and returns that file's Uri (or the error) to the caller.
 */
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent request = getIntent();
        Intent result = new Intent();
        try {
            Bitmap.CompressFormat format = (Bitmap.CompressFormat) request.getSerializableExtra(CropImage.EXTRA_FORMAT);
            Bitmap cropped = crop(decode((Uri) request.getParcelableExtra(CropImage.EXTRA_SOURCE)),
                    request.getBooleanExtra(CropImage.EXTRA_FIX_ASPECT_RATIO, false),
                    request.getIntExtra(CropImage.EXTRA_ASPECT_X, 1),
                    request.getIntExtra(CropImage.EXTRA_ASPECT_Y, 1));
            File file = File.createTempFile("cropped", "." + format.name().toLowerCase(), getCacheDir());
            OutputStream out = new FileOutputStream(file);
            try {
                if (!cropped.compress(format, 90, out)) {
                    throw new IOException("Cannot write " + file);
                }
            } finally {
                out.close();
            }
            result.putExtra(CropImage.EXTRA_RESULT_URI, Uri.fromFile(file));
            setResult(RESULT_OK, result);
        } catch (Exception e) {
            result.putExtra(CropImage.EXTRA_RESULT_ERROR, e);
            setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, result);
        }
        finish();
    }

    private Bitmap decode(Uri source) throws IOException {
        InputStream in = getContentResolver().openInputStream(source);
        try {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null) {
                throw new IOException("Cannot decode " + source);
            }
            return bitmap;
        } finally {
            in.close();
        }
    }

    /**
     * The largest centred part of source with width:height = aspectX:aspectY, or all of source
     * when the ratio is not fixed.
     */
    static Bitmap crop(Bitmap source, boolean fixAspectRatio, int aspectX, int aspectY) {
        int width = source.getWidth();
        int height = source.getHeight();
        if (fixAspectRatio) {
            if ((long) width * aspectY > (long) height * aspectX) {
                width = (int) ((long) height * aspectX / aspectY);
            } else {
                height = (int) ((long) width * aspectY / aspectX);
            }
        }
        int left = (source.getWidth() - width) / 2;
        int top = (source.getHeight() - height) / 2;
        int[] pixels = new int[width * height];
        source.getPixels(pixels, 0, width, left, top, width, height);
        Bitmap cropped = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        cropped.setPixels(pixels, 0, width, 0, 0, width, height);
        return cropped;
    }
}
