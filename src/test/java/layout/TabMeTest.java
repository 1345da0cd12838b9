/*
 * Robolectric tests of the "me" tab on the main screen. Before each test, the app is started
 * through AppHarness, the bottom tab is clicked, and the tab_me fragment is taken from the main
 * fragment's child fragment manager. One test drives the favorites and likes pages through
 * DataLayer change calls and through delete mode. The other drives the hidden upload button: the
 * picker result, the choice and title dialogs, then a check of the server's list, and finally
 * deletion of the upload. Every wait polls a condition through AppHarness.waitFor.
 */
package layout;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.sellelix.snapemoji.AppHarness;
import com.sellelix.snapemoji.MainActivity;
import com.sellelix.snapemoji.R;
import com.sellelix.snapemoji.data.MyEmojiItem;
import com.sellelix.snapemoji.data.MyHttpResList;
import com.sellelix.snapemoji.data.TYJsonStatusRes;
import com.sellelix.snapemoji.mode.DataLayer;
import com.sellelix.snapemoji.network.HttpManage;
import com.sellelix.snapemoji.utils.HashUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TabMeTest {

    /**
     * Both fields are set again before each test. deleteMode is read on the tab_me class, not on
     * this instance, so it is static state shared across tab_me objects.
     */
    MainActivity main;
    tab_me me;

    @Before
    public void openTheMeTab() {
        main = AppHarness.start();
        main.findViewById(R.id.bottom_tab_me).performClick();
        // Idling lets the work posted by the tab click run, so the tab's fragment is attached
        // before it is looked up.
        AppHarness.idle();
        me = (tab_me) main.getSupportFragmentManager().findFragmentById(R.id.main_fragment)
                .getChildFragmentManager().findFragmentById(R.id.tab_me_fragment);
    }

    /**
     * Page 0 is the favorites list and page 1 the likes list, as the first test uses them.
     */
    RecyclerView list(int page) {
        return me.fragmentRefs[page].get().recyclerView;
    }

    /**
     * Polls until that page's adapter reports exactly rows items. The label reads, for example, "0
     * rows on page 0".
     */
    void waitForRows(final int page, final int rows) {
        AppHarness.waitFor(rows + " rows on page " + page, new Callable<Boolean>() {
            public Boolean call() {
                return list(page).getAdapter().getItemCount() == rows;
            }
        });
    }

    /**
     * Gets the first hot emoji through DataLayer. The callback stores the list in an
     * AtomicReference so the polling thread sees it once it is set. An empty hot list makes get(0)
     * throw.
     */
    static MyEmojiItem anEmoji() {
        final AtomicReference<List<MyEmojiItem>> hot = new AtomicReference<>();
        DataLayer.getInstance().getHotEmojis(0, 10, false, "", new DataLayer.LoadCallback<List<MyEmojiItem>>() {
            public void onFailed(HttpManage.eTYNetworkStatus status, Exception ex, int n) {
                // Any load failure ends the test with the status and exception.
                throw new AssertionError(status + ": " + ex);
            }

            public void onFinish(List<MyEmojiItem> items, int n) {
                hot.set(items);
            }

            public void onProgress(String message, long progress, long total, int n) {
            }
        });
        AppHarness.waitFor("an emoji", new Callable<Boolean>() {
            public Boolean call() {
                return hot.get() != null;
            }
        });
        return hot.get().get(0);
    }

    @Test
    public void theListsFollowTheChangeEventsAndDeleteModeRemovesAFavorite() {
        // Marking a favorite must add one row to page 0 and show the delete-mode button; both are
        // awaited in one condition.
        MyEmojiItem emoji = anEmoji();
        DataLayer.getInstance().setFavorite(emoji, true);
        AppHarness.waitFor("the favorite and the delete button", new Callable<Boolean>() {
            public Boolean call() {
                return list(0).getAdapter().getItemCount() == 1
                        && main.findViewById(R.id.delete_mode_id).getVisibility() == View.VISIBLE;
            }
        });

        // A long press starts delete mode; the row's delete button removes the favorite.
        View row = list(0).getChildAt(0);
        row.findViewById(R.id.gifview).performLongClick();
        AppHarness.idle();
        // deleteMode is a static flag on tab_me, set by the long press.
        assertTrue(tab_me.deleteMode);
        // The row is fetched from the list again after idling rather than reusing the earlier
        // view.
        View delete = list(0).getChildAt(0).findViewById(R.id.id_item_delete);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        // Page 0 dropping to zero rows shows that the favorite was removed.
        waitForRows(0, 0);

        // Another tab leaves delete mode; a like shows on the likes tab.
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(1);
        AppHarness.idle();
        assertFalse(tab_me.deleteMode);
        // The callback is null, so nothing here waits on the call itself; the likes page's row
        // count is awaited instead.
        DataLayer.getInstance().setEmojiLiked(emoji, true, null);
        waitForRows(1, 1);
    }

    @Test
    public void theHiddenUploadButtonSendsAPickedFileWithItsTitle() throws Exception {
        View add = main.findViewById(R.id.addMy_Button);
        // The button is GONE, yet performClick still runs its click listener.
        assertEquals(View.GONE, add.getVisibility());
        add.performClick();
        // Robolectric records the picker intent instead of launching it, and the test answers it
        // below.
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // A 30 by 20 PNG in the cache directory serves as the picked file; its width is checked on
        // the server's copy later.
        File picked = new File(main.getCacheDir(), "upload.png");
        FileOutputStream out = new FileOutputStream(picked);
        Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        // The first dialog offers choices. Clicking R.id.Feature opens the title dialog, which
        // then becomes the latest dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.Feature).performClick();
        Dialog title = ShadowDialog.getLatestDialog();
        ((EditText) title.findViewById(R.id.comment_input_text)).setText("上传的标题");
        title.findViewById(R.id.comment_input_send).performClick();
        AppHarness.waitFor("the upload", new Callable<Boolean>() {
            public Boolean call() {
                return "上传成功".equals(ShadowToast.getTextOfLatestToast());
            }
        });

        // The upload is found on the server by the hash of the file's bytes.
        final String resId = HashUtils.hashBytes(Files.readAllBytes(picked.toPath()));
        final AtomicReference<MyHttpResList<MyEmojiItem>> latest = new AtomicReference<>();
        // Reads the newest list directly through HttpManage, without going through the app's
        // screens.
        HttpManage.getInstance().getNewList("", 0, 100, 0, new HttpManage.HttpCallback<MyHttpResList<MyEmojiItem>>() {
            public void onSuccess(MyHttpResList<MyEmojiItem> data) {
                latest.set(data);
            }

            public void onFailed(HttpManage.eTYNetworkStatus status, Exception ex) {
                throw new AssertionError(status + ": " + ex);
            }

            public void onProgress(String task, long totalSize, long completeSize) {
            }
        });
        AppHarness.waitFor("the new list", new Callable<Boolean>() {
            public Boolean call() {
                return latest.get() != null;
            }
        });
        MyEmojiItem uploaded = null;
        // If several entries carry the same resId, the last one wins.
        for (MyEmojiItem item : latest.get().resList) {
            if (item.resId.equals(resId)) {
                uploaded = item;
            }
        }
        assertEquals("上传的标题", uploaded.title);
        // The server's hqSize width must match the 30-pixel width of the bitmap written above.
        assertEquals(30, uploaded.hqSize.width);

        // Takes the upload off the shared server again, with its new category.
        final AtomicReference<TYJsonStatusRes> deleted = new AtomicReference<>();
        // Failures are ignored here, so a failed delete shows only as the wait below not ending.
        HttpManage.getInstance().deleteResource(resId, new HttpManage.HttpCallback<TYJsonStatusRes>() {
            public void onSuccess(TYJsonStatusRes data) {
                deleted.set(data);
            }

            public void onFailed(HttpManage.eTYNetworkStatus status, Exception ex) {
            }

            public void onProgress(String task, long totalSize, long completeSize) {
            }
        });
        AppHarness.waitFor("the deleted upload", new Callable<Boolean>() {
            public Boolean call() {
                return deleted.get() != null;
            }
        });
        // A statuscode of 1 is what this test accepts as a successful delete.
        assertEquals(1, deleted.get().statuscode);
    }
}
