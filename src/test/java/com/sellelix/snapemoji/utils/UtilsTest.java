package com.sellelix.snapemoji.utils;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;
import java.util.Random;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The picture sizes that sharing and the tiles rest on, and the week day that statistics count with. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    /** A picture scaled into a box fits it and keeps its shape, whichever side is the longer. */
    @Test
    public void aPictureScaledIntoABoxFitsIt() {
        Bitmap panorama = BitmapUtils.scaleBitmap(Bitmap.createBitmap(1000, 200, Bitmap.Config.ARGB_8888), 400, 200);
        assertEquals(400, panorama.getWidth());
        assertEquals(80, panorama.getHeight());
        Bitmap wide = BitmapUtils.scaleBitmap(Bitmap.createBitmap(300, 50, Bitmap.Config.ARGB_8888), 200, 400);
        assertEquals(200, wide.getWidth());
        assertEquals(33, wide.getHeight());
    }

    /** A file decoded for a size comes out no smaller than that size. */
    @Test
    public void aDecodedPictureIsNotSmallerThanAsked() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "big.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(1024, 1024, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertEquals(512, BitmapUtils.decodeFileScaled(file.getPath(), 512, 512).getWidth());
    }

    /** A share thumbnail whose PNG is over 32K is made smaller than that. */
    @Test
    public void aThumbnailOverTheLimitComesUnder32K() {
        Bitmap noise = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        Random random = new Random(1);
        for (int x = 0; x < 100; x++) {
            for (int y = 0; y < 100; y++) {
                noise.setPixel(x, y, 0xFF000000 | random.nextInt(0x1000000));
            }
        }
        assertTrue(BitmapUtils.toCompressedPngBytes(noise, false).length <= 32 * 1024);
    }

    /** A picture that cannot be written, its folder missing, is a failure and not a saved file. */
    @Test(expected = Exception.class)
    public void aPictureThatCannotBeWrittenIsAFailure() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "missing/share.png");
        BitmapUtils.saveDrawableAsPng(file.getPath(), new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(),
                Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
    }

    /** Monday is 1 and Sunday 7 whether the locale's week starts on Sunday or on Monday. */
    @Test
    public void theWeekDayIsTheSameInEveryLocale() {
        Locale locale = Locale.getDefault();
        try {
            Locale.setDefault(Locale.US);
            int sundayFirst = WeekUtils.getCurrentWeekDay();
            Locale.setDefault(Locale.GERMANY);
            assertEquals(sundayFirst, WeekUtils.getCurrentWeekDay());
        } finally {
            Locale.setDefault(locale);
        }
    }
}
