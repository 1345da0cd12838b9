/*
 * Runs Robolectric tests on the editor's two picker sheets, the web image search sheet and the
 * sticker sheet, by tapping views and checking what ends up on the editor canvas. Each test opens
 * the editor on a gallery image through MyEmojiEditorActivityTest, opens a sheet, and gets it with
 * shown(). Search checks compare the WebView's last loaded URL with the settings search URL
 * followed by the UTF-8 URL-encoded query. Picking checks poll with AppHarness.waitFor until the
 * canvas holds the chosen image or sticker. They then check that shown() returns null, which means
 * the sheet has closed.
 */
package layout.maker.search;

import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellelix.snapemoji.AppHarness;
import com.sellelix.snapemoji.PrefsListStore;
import com.sellelix.snapemoji.R;
import com.sellelix.snapemoji.mode.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.net.URLEncoder;

import layout.maker.MyEditorView;
import layout.maker.MyEmojiEditorActivity;
import layout.maker.MyEmojiEditorActivityTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PickersTest {

    /**
     * Idles the harness and then runs pending transactions, so a sheet that a click opened or
     * closed shows up here. Returns the first fragment, or null when there is none. The tests
     * treat the sheet as that first fragment.
     */
    static Fragment shown(MyEmojiEditorActivity editor) {
        AppHarness.idle();
        editor.getSupportFragmentManager().executePendingTransactions();
        return editor.getSupportFragmentManager().getFragments().isEmpty() ? null
                : editor.getSupportFragmentManager().getFragments().get(0);
    }

    @Test
    public void aWebImageTappedInTheSearchSheetBecomesTheBackground() throws Exception {
        final MyEmojiEditorActivity editor = MyEmojiEditorActivityTest.openEditorOnGalleryImage();
        editor.findViewById(R.id.rlNet_Picture).performClick();
        Fragment sheet = shown(editor);
        WebView web = (WebView) sheet.getView().findViewById(R.id.baidu_search_view);
        String search = AppSettings.getInstance().getBaiduImageSearchUrl();
        // Opening the sheet loads a default query right away, with no typing needed.
        assertEquals(search + URLEncoder.encode("表情表情包", "UTF-8"), shadowOf(web).getLastLoadedUrl());

        ((EditText) sheet.getView().findViewById(R.id.etSearch)).setText("猫");
        sheet.getView().findViewById(R.id.mSearchImage).performClick();
        assertEquals(search + URLEncoder.encode("猫", "UTF-8"), shadowOf(web).getLastLoadedUrl());
        // A submitted query is also saved to a prefs list, read back here under the same two keys.
        assertTrue(PrefsListStore.loadList(editor, "TAKEOFFANDROID", "Countries").contains("猫"));

        String image = "http://localhost:" + AppHarness.server().port() + "/files/e02.gif";
        // Sets an IMAGE_TYPE hit result that points at a GIF on the harness's local server. The
        // down/up pair that follows then reads as a tap on that image.
        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, image));
        long t = SystemClock.uptimeMillis();
        web.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
        web.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 50, 50, 0));
        final MyEditorView canvas = (MyEditorView) editor.findViewById(R.id.create_image);
        // The image loads asynchronously, so poll until the canvas has a drawable. The served file
        // is 200 pixels wide.
        AppHarness.waitFor("the web image as background", () -> canvas.getMyDrawable() != null);
        assertEquals(200, canvas.getMyDrawable().getWidth());
        assertEquals(null, shown(editor));
    }

    @Test
    public void aBlankSearchInTheBackgroundSheetOnlyReloadsThePage() throws Exception {
        MyEmojiEditorActivity editor = MyEmojiEditorActivityTest.openEditorOnGalleryImage();
        editor.findViewById(R.id.rlNet_Picture).performClick();
        Fragment sheet = shown(editor);
        ((EditText) sheet.getView().findViewById(R.id.etSearch)).setText("  ");
        sheet.getView().findViewById(R.id.mSearchImage).performClick();
        AppHarness.idle();
        WebView web = (WebView) sheet.getView().findViewById(R.id.baidu_search_view);
        // The URL is the bare search URL with nothing appended, so the blank text was not sent as
        // a query.
        assertEquals(AppSettings.getInstance().getBaiduImageSearchUrl(), shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void aStickerPickedInTheStickerSheetIsAddedToThePicture() throws Exception {
        MyEmojiEditorActivity editor = MyEmojiEditorActivityTest.openEditorOnGalleryImage();
        // Adds the sticker sheet straight into the editor's container with a back-stack entry,
        // instead of opening it with a button.
        editor.getSupportFragmentManager().beginTransaction()
                .add(R.id.Emoji_Editor_fragment_container, new MoreStickerFragment(), "MoreSticker")
                .addToBackStack("MoreSticker").commit();
        final Fragment sheet = shown(editor);
        final RecyclerView tabs = (RecyclerView) sheet.getView().findViewById(R.id.sticker_title);
        // More than one child means the category tabs have loaded.
        AppHarness.waitFor("the sticker categories", () -> tabs.getChildCount() > 1);
        assertEquals("表情", ((TextView) tabs.getChildAt(0)).getText().toString());
        // the default tag's page (empty here) comes first: a tap before it arrives would see it replace the category's
        final Field defaultPage = MoreStickerFragment.class.getDeclaredField("stickers");
        defaultPage.setAccessible(true);
        AppHarness.waitFor("the default tag's stickers", () -> defaultPage.get(sheet) != null);
        tabs.getChildAt(0).performClick();
        final RecyclerView grid = (RecyclerView) sheet.getView().findViewById(R.id.sticker_item);
        // Waits until the first cell's image has a drawable, so the tap acts on a loaded sticker.
        AppHarness.waitFor("the stickers of the category", () -> grid.getChildCount() > 0
                && ((ImageView) grid.getChildAt(0).findViewById(R.id.gifview)).getDrawable() != null);
        grid.getChildAt(0).findViewById(R.id.gifview).performClick();
        final MyEditorView canvas = (MyEditorView) editor.findViewById(R.id.create_image);
        AppHarness.waitFor("the sticker on the picture", () -> canvas.stickers.size() == 1);
        assertEquals(null, shown(editor));
    }
}
