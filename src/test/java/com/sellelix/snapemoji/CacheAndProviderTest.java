/*
 * Robolectric tests for the image cache, the cleanup rule for temp files, the content provider
 * over cached images, locale-independent file sizes, and settings that persist across a restart.
 * Two static helpers turn callback APIs into blocking calls. firstHotEmoji fetches a page of hot
 * emojis and load fetches one image; each stores the callback's result in an AtomicReference and
 * polls it through AppHarness.waitFor. Tests that need the running app or the local HTTP server
 * call AppHarness.start before anything else. Tests that write into the cache directory use
 * distinct file names so they do not read each other's files.
 */
package com.sellelix.snapemoji;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.sellelix.snapemoji.data.MyEmojiItem;
import com.sellelix.snapemoji.mode.AppSettings;
import com.sellelix.snapemoji.mode.DataLayer;
import com.sellelix.snapemoji.mode.MyImageManage;
import com.sellelix.snapemoji.network.HttpManage;
import com.sellelix.snapemoji.utils.FileSizeUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class CacheAndProviderTest {

    /**
     * Requests the first page of hot emojis (offset 0, size 10) and blocks until onFinish stores
     * the list. onFailed does nothing, so only a successful page ends the wait.
     */
    static MyEmojiItem firstHotEmoji() {
        final AtomicReference<List<MyEmojiItem>> page = new AtomicReference<>();
        DataLayer.getInstance().getHotEmojis(0, 10, false, "", new DataLayer.LoadCallback<List<MyEmojiItem>>() {
            public void onFailed(HttpManage.eTYNetworkStatus status, Exception ex, int n) {
            }

            public void onFinish(List<MyEmojiItem> items, int n) {
                page.set(items);
            }

            public void onProgress(String message, long progress, long total, int n) {
            }
        });
        AppHarness.waitFor("a page of emojis", new Callable<Boolean>() {
            public Boolean call() {
                return page.get() != null;
            }
        });
        // An empty page would throw here, because the first item is taken without a size check.
        return page.get().get(0);
    }

    /**
     * Blocks until the image loader answers. On success it returns the cached file path; on
     * failure it returns "failed: " plus the exception text. Either answer is non-null, which ends
     * the wait, so a failure shows up as a failed path comparison rather than an endless poll.
     */
    static String load(String url) {
        final AtomicReference<String> file = new AtomicReference<>();
        MyImageManage.getInstance().loadImageWithFallback(url, null, null, new MyImageManage.ImageLoadListener() {
            public void onLoaded(String key, String filePath, Drawable drawable) {
                file.set(filePath);
            }

            public void onProgress2(String filePath, float progress) {
            }

            public void onFailed2(String key, Exception e, Drawable drawable) {
                file.set("failed: " + e);
            }
        });
        AppHarness.waitFor("the image", new Callable<Boolean>() {
            public Boolean call() {
                return file.get() != null;
            }
        });
        return file.get();
    }

    @Test
    public void anImageIsDownloadedIntoTheCacheAndAPartialDownloadIsResumed() throws Exception {
        AppHarness.start();
        // The cache must not hold this URL yet, so the load that follows has to download the
        // image.
        String url = AppSettings.getInstance().getBestImageUrl(firstHotEmoji());
        assertFalse(MyImageManage.getInstance().hasCache(url));

        String path = load(url);
        // The path the loader reports must equal the path DataLayer derives from the URL, so both
        // sides name cache files the same way.
        assertEquals(DataLayer.getInstance().getLocalFilePathFromUrl(url), path);
        assertTrue(MyImageManage.getInstance().hasCache(url));
        byte[] whole = Files.readAllBytes(new File(path).toPath());

        // A download cut off halfway leaves the .tmp file; the next load asks for the rest only.
        new File(path).delete();
        // Only the first half of the bytes goes into the .tmp file. For a 1000-byte image that is
        // 500 bytes. The reload must still produce all 1000 bytes, identical to the first
        // download, and leave no .tmp file behind.
        try (FileOutputStream out = new FileOutputStream(path + ".tmp")) {
            out.write(whole, 0, whole.length / 2);
        }
        assertEquals(path, load(url));
        assertArrayEquals(whole, Files.readAllBytes(new File(path).toPath()));
        assertFalse(new File(path + ".tmp").exists());
    }

    /** A .tmp file written in the last hour (a download under way) stays; one older than that is stale. */
    @Test
    public void onlyTempFilesOlderThanAnHourAreStale() throws Exception {
        File fresh = new File(RuntimeEnvironment.getApplication().getCacheDir(), "fresh.tmp");
        File old = new File(RuntimeEnvironment.getApplication().getCacheDir(), "old.tmp");
        assertTrue(fresh.createNewFile() && old.createNewFile());
        // Moves the old file's timestamp back two hours (7,200,000 ms), past the one-hour limit.
        // The fresh file keeps its creation time.
        assertTrue(old.setLastModified(System.currentTimeMillis() - 2 * 60 * 60 * 1000));
        assertFalse(DataLayer.getInstance().isStaleTempFile(fresh));
        assertTrue(DataLayer.getInstance().isStaleTempFile(old));
    }

    /** A cached file that can't be decoded reaches the caller as a failure, from each loader. */
    @Test
    public void aCachedFileThatCannotBeDecodedIsAFailure() throws Exception {
        AppHarness.start();
        // The URL points at the local server, but its cache file is written directly beforehand,
        // so the loaders find a cached file whose text content cannot decode as an image.
        String url = "http://localhost:" + AppHarness.server().port() + "/broken.webp";
        Files.write(new File(DataLayer.getInstance().getLocalFilePathFromUrl(url)).toPath(), "not a picture".getBytes("UTF-8"));
        final List<String> failed = new ArrayList<>();
        MyImageManage.ImageLoadListener listener = new MyImageManage.ImageLoadListener() {
            public void onLoaded(String key, String filePath, Drawable drawable) {
            }

            public void onProgress2(String filePath, float progress) {
            }

            public void onFailed2(String key, Exception e, Drawable drawable) {
                failed.add(key);
            }
        };
        // Both loaders report to the same listener. The wait needs exactly two failure keys, one
        // from each loader; an onLoaded call from either would leave the count short and keep the
        // wait polling.
        MyImageManage.getInstance().loadImage(url, null, listener);
        MyImageManage.getInstance().loadImageStrict(url, null, "broken", listener);
        AppHarness.waitFor("both failures", new Callable<Boolean>() {
            public Boolean call() {
                return failed.size() == 2;
            }
        });
    }

    @Test
    public void theProviderServesCachedImagesOnly() throws Exception {
        MainActivity main = AppHarness.start();
        File images = new File(main.getCacheDir(), "images");
        images.mkdirs();
        byte[] gif = "GIF89a-cached".getBytes("UTF-8");
        // The file is stored under the bare name abc123 inside cache/images, with no extension.
        Files.write(new File(images, "abc123").toPath(), gif);
        ContentResolver resolver = main.getContentResolver();
        String base = "content://com.sellelix.snapemoji.MyContentProvider/images/";

        // A request for abc123.gif must serve the file stored as abc123. One read must return all
        // 13 bytes.
        try (InputStream in = resolver.openInputStream(Uri.parse(base + "abc123.gif"))) {
            byte[] read = new byte[gif.length];
            assertEquals(gif.length, in.read(read));
            assertArrayEquals(gif, read);
        }
        // The .gif suffix in the URI decides the reported MIME type.
        assertEquals("image/gif", resolver.getType(Uri.parse(base + "abc123.gif")));
        // A query with or without the suffix returns the same file size. Without the suffix it
        // returns exactly one row, and DISPLAY_NAME is the bare key.
        try (Cursor row = resolver.query(Uri.parse(base + "abc123"), null, null, null, null)) {
            assertEquals(1, row.getCount());
            row.moveToFirst();
            assertEquals("abc123", row.getString(row.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(gif.length, row.getLong(row.getColumnIndex(OpenableColumns.SIZE)));
        }
        try (Cursor row = resolver.query(Uri.parse(base + "abc123.gif"), null, null, null, null)) {
            row.moveToFirst();
            assertEquals(gif.length, row.getLong(row.getColumnIndex(OpenableColumns.SIZE)));
        }

        // Two names must both throw FileNotFoundException: a name with no file, and an encoded
        // path that climbs out of images toward shared_prefs. If a stream opens for either, the
        // test reaches fail.
        for (String key : Arrays.asList("missing.gif", "..%2F..%2Fshared_prefs%2Fapp_settings.xml")) {
            try {
                resolver.openInputStream(Uri.parse(base + key)).close();
                fail("served " + key);
            } catch (FileNotFoundException expected) {
            }
        }
    }

    @Test
    public void aFileSizeInKilobytesIsTheSameInAGermanLocale() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "size.bin");
        // 1536 bytes is 1.5 KB. The result must be exactly 1.5 (zero tolerance) while the default
        // locale is GERMANY, where a comma is the decimal separator.
        Files.write(file.toPath(), new byte[1536]);
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            assertEquals(1.5, FileSizeUtils.getFileSize(file.getPath(), 2), 0);
        } finally {
            // Restores the default locale even if the assertion fails, so later tests run under
            // the usual locale.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void settingsAndSearchKeywordsAreKeptAcrossARestart() {
        AppHarness.start();
        // the settings fetched after login come first, or they would replace the one put here
        AppHarness.waitFor("the server's settings", new Callable<Boolean>() {
            public Boolean call() {
                return DataLayer.getInstance().getSettingByKey("e_wpid") != null;
            }
        });
        // The write is not visible at once, so the test polls until getSettingByKey returns the
        // new value.
        DataLayer.getInstance().putSetting("e_wpid", "stickerapp");
        AppHarness.waitFor("the setting", new Callable<Boolean>() {
            public Boolean call() {
                return "stickerapp".equals(DataLayer.getInstance().getSettingByKey("e_wpid"));
            }
        });

        // A second start builds the app again. The value is read without waiting, so it must
        // already be loaded from storage.
        AppHarness.start();
        assertEquals("stickerapp", DataLayer.getInstance().getSettingByKey("e_wpid"));
        // Removing the key at the end leaves the settings as later tests expect them. The test
        // polls until the read returns null.
        DataLayer.getInstance().removeSetting("e_wpid", null);
        AppHarness.waitFor("the removal", new Callable<Boolean>() {
            public Boolean call() {
                return DataLayer.getInstance().getSettingByKey("e_wpid") == null;
            }
        });
    }
}
