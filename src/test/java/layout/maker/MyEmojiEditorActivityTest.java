/*
 * Robolectric tests of the emoji editor that drive the app as a person would: the "+" sheet, a
 * gallery pick and the crop screen open the editor on a picture, then each test adds text,
 * stickers, erasing, beautifying or an animated GIF and saves. openEditorOnGalleryImage and save
 * are the shared steps: the first returns an editor whose picture is loaded, the second taps ✓,
 * waits for the finish page and checks that the DIY list's first entry carries the id the editor
 * broadcast. head and PNG check the saved file's signature. Static selection state in
 * StickerViewItem and TextItem outlives a test, so it is cleared before each editor opens.
 */
package layout.maker;

import android.content.BroadcastReceiver;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.bottomview.ui.dialog.BottomViewDialog;
import com.sellelix.snapemoji.AppHarness;
import com.sellelix.snapemoji.MainActivity;
import com.sellelix.snapemoji.R;
import com.sellelix.snapemoji.data.MyEmojiItem;
import com.sellelix.snapemoji.gifmaker.AnimatedImageResource;
import com.sellelix.snapemoji.gifmaker.MyGifMaker;
import com.sellelix.snapemoji.gifmaker.MyGifMakerTest;
import com.sellelix.snapemoji.mode.AppSettings;
import com.sellelix.snapemoji.mode.DataLayer;
import com.sellelix.snapemoji.network.HttpManage;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyEmojiEditorActivityTest {

    /**
     * A 160x120 picture taken from the gallery through the "+" sheet and cropped (to 120x120);
     * returns the editor that opens, once the picture is shown.
     */
    public static MyEmojiEditorActivity openEditorOnGalleryImage() throws Exception {
        // the selection is static: an editor of an earlier test may still hold one
        StickerViewItem.activeItem = null;
        TextItem.activeItem = null;
        // The "+" sheet's camera_image entry opens a second dialog, so the latest dialog on the
        // next line is the one with the gallery choice.
        MainActivity main = AppHarness.start();
        main.findViewById(R.id.bottom_tab_add).performClick();
        ((BottomViewDialog) ShadowDialog.getLatestDialog()).getView().findViewById(R.id.camera_image).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.picture_Gallery).performClick();
        // Taking the request from the shadow consumes it; receiveResult must be given this same
        // intent so the result is matched to the pick request.
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        File picture = new File(main.getCacheDir(), "gallery.png");
        // The picture is written with the JVM's ImageIO, because the app reads it back only
        // through the file URI passed on the next line.
        ImageIO.write(new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB), "png", picture);
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // No idle between the steps: the code needs the crop request to be queued by the time
        // receiveResult returns, or this next request is null.
        Intent crop = shadowOf(main).getNextStartedActivityForResult().intent;
        // The real crop activity runs through setup, so the result code and intent handed back are
        // the ones the crop screen itself sets; here it yields the 120x120 square.
        Activity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        shadowOf(main).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        // Robolectric only records started activities, so the editor is built by hand from the
        // intent the main screen started after the crop.
        Intent intent = shadowOf(main).getNextStartedActivity();
        final MyEmojiEditorActivity editor = Robolectric.buildActivity(MyEmojiEditorActivity.class, intent).setup().get();
        // gifLoaded is polled rather than checked once, since the picture loads after setup
        // returns.
        AppHarness.waitFor("the picture", () -> editor.gifLoaded);
        return editor;
    }

    static MyEditorView canvas(MyEmojiEditorActivity editor) {
        return (MyEditorView) editor.findViewById(R.id.create_image);
    }

    /**
     * Taps ✓ and returns the DIY emoji it saved, once the finish page shows it.
     */
    public static MyEmojiItem save(final MyEmojiEditorActivity editor) {
        final List<String> saved = new ArrayList<>();
        // The receiver is registered before ✓ is tapped, so a broadcast sent during the save is
        // not missed.
        LocalBroadcastManager.getInstance(editor).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                saved.add(intent.getStringExtra("resid"));
            }
        }, new IntentFilter("RES_DIY_CHANGE_EVENT"));
        editor.findViewById(R.id.btn_ok).performClick();
        // All three must hold: the broadcast arrived, the finish page's image view exists, and its
        // picture has been set.
        AppHarness.waitFor("the finish page with the result", () -> saved.size() > 0
                && editor.findViewById(R.id.gifviewsssssssssssssss) != null
                && ((ImageView) editor.findViewById(R.id.gifviewsssssssssssssss)).getDrawable() != null);
        final List<MyEmojiItem> diy = new ArrayList<>();
        // The DIY list is read back through DataLayer; the callback may come later, hence the wait
        // below.
        DataLayer.getInstance().getDiyEmojis(new DataLayer.LoadCallback<List<MyEmojiItem>>() {
            public void onFinish(List<MyEmojiItem> items, int n) {
                diy.addAll(items);
            }

            public void onFailed(HttpManage.eTYNetworkStatus status, Exception ex, int n) {
            }

            public void onProgress(String message, long progress, long total, int n) {
            }
        });
        AppHarness.waitFor("the DIY list", () -> diy.size() > 0);
        // The newest save is expected first in the list: its resId must equal the id in the
        // broadcast.
        assertEquals(saved.get(0), diy.get(0).resId);
        assertEquals(View.VISIBLE, editor.findViewById(R.id.Emoji_Editor_fragment_container).getVisibility());
        assertTrue(editor.findViewById(R.id.shareView).isShown());
        return diy.get(0);
    }

    /**
     * Reads the first four bytes of the file with a single read; bytes not filled stay zero.
     */
    static byte[] head(String path) throws Exception {
        byte[] head = new byte[4];
        java.io.InputStream in = new java.io.FileInputStream(path);
        in.read(head);
        in.close();
        return head;
    }

    /**
     * The first four bytes of every PNG file under the PNG standard: 0x89 followed by the letters
     * P, N, G.
     */
    static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G'};

    @Test
    public void textAndTwoStickersOnAGalleryImageAreSavedAsADiyEmoji() throws Exception {
        final MyEmojiEditorActivity editor = openEditorOnGalleryImage();
        ((EditText) editor.findViewById(R.id.input_edit)).setText("你好");
        // edit_fontAdd turns the typed text into a text item on the canvas; the item is looked up
        // as the first value of the canvas's texts map.
        editor.findViewById(R.id.edit_fontAdd).performClick();
        assertEquals("你好", canvas(editor).texts.values().iterator().next().view.textView.getText().toString());

        editor.findViewById(R.id.sticker_bt_ry).performClick();
        final RecyclerView tabs = (RecyclerView) editor.findViewById(R.id.sticker_title);
        // More than two tabs are needed because the third one, index 2, is tapped.
        AppHarness.waitFor("the sticker categories", () -> tabs.getChildCount() > 2);
        tabs.getChildAt(2).performClick();
        final RecyclerView grid = (RecyclerView) editor.findViewById(R.id.sticker_item);
        // a tile adds its sticker only once its own picture is in (before, a tap retries the load)
        AppHarness.waitFor("the stickers of the category", () -> grid.getChildCount() >= 2
                && ((ImageView) grid.getChildAt(0).findViewById(R.id.gifview)).getDrawable() != null
                && ((ImageView) grid.getChildAt(1).findViewById(R.id.gifview)).getDrawable() != null);
        grid.getChildAt(0).findViewById(R.id.gifview).performClick();
        grid.getChildAt(1).findViewById(R.id.gifview).performClick();
        AppHarness.waitFor("two stickers on the picture", () -> canvas(editor).stickers.size() == 2);

        MyEmojiItem saved = save(editor);
        assertEquals("png", saved.fileExt);
        // The saved file must really be PNG data, not only carry the png extension.
        assertArrayEquals(PNG, head(saved.mdImageUrl));
        BufferedImage image = ImageIO.read(new File(saved.mdImageUrl));
        assertTrue(image.getWidth() > 0 && image.getHeight() > 0);

        // A package named com.tencent.mm is registered so the package manager reports WeChat as
        // installed.
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        shadowOf(editor.getPackageManager()).installPackage(wechat);
        // sentRequests grows with each request sent through the WeChat API; its size before the
        // tap marks where the new request will be.
        final int sent = WXAPIFactory.sentRequests.size();
        RecyclerView share = (RecyclerView) editor.findViewById(R.id.shareView);
        share.getChildAt(1).performClick();
        AppHarness.waitFor("the moments share", () -> WXAPIFactory.sentRequests.size() > sent);
        // Scene 1 is the WeChat SDK's timeline (moments) scene, so the second share entry posts to
        // moments rather than to a chat.
        assertEquals(1, ((SendMessageToWX.Req) WXAPIFactory.sentRequests.get(sent)).scene);
    }

    @Test
    public void aGalleryImageWithNothingAddedIsSavedAsIs() throws Exception {
        MyEmojiEditorActivity editor = openEditorOnGalleryImage();
        MyEmojiItem saved = save(editor);
        assertArrayEquals(PNG, head(saved.mdImageUrl));
        assertEquals("png", saved.fileExt);
        assertTrue(ImageIO.read(new File(saved.mdImageUrl)).getWidth() > 0);
    }

    @Test
    public void withTheImageRemovedAndNothingAddedItAsksForTextOrStickers() throws Exception {
        MyEmojiEditorActivity editor = openEditorOnGalleryImage();
        // rlremove_bg takes the picture off the canvas, leaving nothing for ✓ to save.
        editor.findViewById(R.id.rlremove_bg).performClick();
        editor.findViewById(R.id.btn_ok).performClick();
        AppHarness.idle();
        assertEquals("请添加文字或贴纸元素", ShadowToast.getTextOfLatestToast());
        // The refused save must leave ✓ clickable and add no fragment, meaning the finish page
        // never opened.
        assertTrue(editor.findViewById(R.id.btn_ok).isClickable());
        assertEquals(0, editor.getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void hotWordsAddOrReplaceTheSelectedTextAndATapBesideEndsTheInput() throws Exception {
        MyEmojiEditorActivity editor = openEditorOnGalleryImage();
        MyEditorView canvas = canvas(editor);
        EditText input = (EditText) editor.findViewById(R.id.input_edit);
        android.widget.ListView hotWords = (android.widget.ListView) editor.findViewById(R.id.hotExpressList);
        List<String> words = AppSettings.getInstance().getHotExpressionList();
        // The first hot word adds a text item; the second, tapped while that item is still
        // selected, replaces its text, so the count stays at 1.
        hotWords.performItemClick(hotWords.getAdapter().getView(0, null, hotWords), 0, 0);
        hotWords.performItemClick(hotWords.getAdapter().getView(1, null, hotWords), 1, 1);
        assertEquals(1, canvas.texts.size());
        assertEquals(words.get(1), canvas.currentTextItem.view.textView.getText().toString());
        // The replaced item stays selected, which is why its delete button is visible.
        assertEquals(View.VISIBLE, canvas.currentTextItem.view.deleteButton.getVisibility());

        long t = SystemClock.uptimeMillis();
        // A tap at (1, 1), in the canvas corner away from the text item, deselects it and empties
        // the input box.
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        AppHarness.idle();
        assertEquals("", input.getText().toString());
        assertEquals(null, canvas.currentTextItem);
        // With nothing selected, a hot word adds a new item instead of replacing one: 1 becomes 2.
        hotWords.performItemClick(hotWords.getAdapter().getView(2, null, hotWords), 2, 2);
        assertEquals(2, canvas.texts.size());
    }

    /**
     * Paints a stroke on the eraser page and taps its ✓.
     */
    static void eraseAndConfirm(MyEmojiEditorActivity editor) {
        editor.findViewById(R.id.eraser_bt_ry).performClick();
        AppHarness.idle();
        // The eraser page is the only fragment at this point, so it is taken as index 0.
        final Eraser_Fragment eraser = (Eraser_Fragment) editor.getSupportFragmentManager().getFragments().get(0);
        // A nonzero width shows the draw view has been sized to the picture; strokes before that
        // would land on an empty view.
        AppHarness.waitFor("the picture on the eraser page", () -> eraser.getView() != null
                && eraser.getView().findViewById(R.id.drawView).getLayoutParams().width > 0);
        View drawView = eraser.getView().findViewById(R.id.drawView);
        long t = SystemClock.uptimeMillis();
        // One stroke from (10, 10) to (40, 30): down, move, up, 50 ms apart.
        drawView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        drawView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 40, 30, 0));
        drawView.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 40, 30, 0));
        eraser.getView().findViewById(R.id.btn_ok).performClick();
        AppHarness.idle();
    }

    @Test
    public void theErasedPictureComesBackAsTheBackgroundOrTheSelectedSticker() throws Exception {
        MyEmojiEditorActivity editor = openEditorOnGalleryImage();
        MyEditorView canvas = canvas(editor);
        Drawable before = canvas.gifView.getDrawable();
        eraseAndConfirm(editor);
        Drawable after = canvas.gifView.getDrawable();
        assertNotSame(before, after);
        // The erased background keeps the 120x120 size of the cropped picture.
        assertEquals(120, ((BitmapDrawable) after).getBitmap().getWidth());
        assertEquals(120, ((BitmapDrawable) after).getBitmap().getHeight());

        // A new 60x40 sticker becomes the selection, so the next erase works on it rather than on
        // the background.
        StickerViewItem sticker = editor.addStickerView(null, new BitmapDrawable(editor.getResources(),
                android.graphics.Bitmap.createBitmap(60, 40, android.graphics.Bitmap.Config.ARGB_8888)), null);
        eraseAndConfirm(editor);
        // The erased sticker is reloaded from a file ending in eraserImage.jpeg, keeps its
        // 60-pixel width, and confirming leaves no eraser page on the back stack.
        assertTrue(sticker.imageUri.getPath().endsWith("eraserImage.jpeg"));
        assertEquals(60, ((BitmapDrawable) sticker.imageView.getDrawable()).getBitmap().getWidth());
        assertEquals(0, editor.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void aTapOnAStickersDeleteIconAfterACancelledSlideDeletesIt() throws Exception {
        MyEmojiEditorActivity editor = openEditorOnGalleryImage();
        MyEditorView canvas = canvas(editor);
        StickerViewItem sticker = editor.addStickerView(null, new BitmapDrawable(editor.getResources(),
                android.graphics.Bitmap.createBitmap(60, 40, android.graphics.Bitmap.Config.ARGB_8888)), null);
        AppHarness.idle();
        android.graphics.Rect icon = new android.graphics.Rect();
        sticker.deleteIcon.getDrawingRect(icon);
        // The delete icon's bounds are moved into canvas coordinates, so the touches below hit its
        // center.
        canvas.offsetDescendantRectToMyCoords(sticker.deleteIcon, icon);
        float x = icon.exactCenterX(), y = icon.exactCenterY();
        long t = SystemClock.uptimeMillis();
        // A slide starting on the icon is cancelled; the tap that follows must still delete the
        // sticker, so the cancel must not leave the canvas mid-gesture.
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x + 40, y + 40, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_CANCEL, x + 40, y + 40, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t + 200, t + 200, MotionEvent.ACTION_DOWN, x, y, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t + 200, t + 250, MotionEvent.ACTION_UP, x, y, 0));
        AppHarness.idle();
        assertEquals(0, canvas.stickers.size());
    }

    @Test
    public void beautifyReplacesTheBackgroundWithTheEditedPicture() throws Exception {
        MyEmojiEditorActivity editor = openEditorOnGalleryImage();
        Drawable before = canvas(editor).gifView.getDrawable();
        editor.findViewById(R.id.AdobeImageEd_bt_ry).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult request = shadowOf(editor).getNextStartedActivityForResult();
        // The editor activity runs through setup and returns its own result, which is passed back
        // to the emoji editor as if the person had finished editing.
        Activity adobe = Robolectric.buildActivity(com.adobe.creativesdk.aviary.AdobeImageEditorActivity.class, request.intent).setup().get();
        shadowOf(editor).receiveResult(request.intent, shadowOf(adobe).getResultCode(), shadowOf(adobe).getResultIntent());
        // Only a RESULT_OK from the editor replaces the background drawable.
        assertEquals(Activity.RESULT_OK, shadowOf(adobe).getResultCode());
        assertNotSame(before, canvas(editor).gifView.getDrawable());
    }

    @Test
    public void anAnimatedGifFromTheGalleryIsSavedWithItsFramesAndDelays() throws Exception {
        // Builds a 40x30 animation whose three frames last 100, 300 and 100 ms, encoded as a GIF
        // through the gif maker's test helpers.
        MyGifMaker maker = new MyGifMaker();
        maker.addResource(new AnimatedImageResource(MyGifMakerTest.animation(100, 300, 100), 1, true,
                new android.graphics.Matrix(), new android.graphics.RectF(0, 0, 40, 30), "clip"));
        String clip = MyGifMakerTest.encode(maker, 40, 30, 1f).path;
        // The GIF is moved to a path ending in -clip.gif, and that path is what the picker
        // returns.
        File gif = new File(clip.replace(".gif", "-clip.gif"));
        new File(clip).renameTo(gif);

        MyEmojiEditorActivity editor = openEditorOnGalleryImage();
        editor.findViewById(R.id.rlcustom_Gallery).performClick();
        Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
        // rlcustom_Gallery asks for a picture with ACTION_PICK, whose result is answered with the
        // GIF's file URI.
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(gif)));
        // The canvas keeps all three frames rather than only the first.
        assertEquals(3, canvas(editor).getMyDrawable().getNumberOfFrames());

        MyEmojiItem saved = save(editor);
        assertEquals("gif", saved.fileExt);
        ImageReader reader = MyGifMakerTest.gif(saved.mdImageUrl);
        assertEquals(3, reader.getNumImages(true));
        // GIF delays count hundredths of a second: 100 ms is stored as 10 and 300 ms as 30, so the
        // saved file keeps the original timing.
        assertEquals(10, MyGifMakerTest.delay(reader, 0));
        assertEquals(30, MyGifMakerTest.delay(reader, 1));
    }
}
