package layout.maker;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.sellelix.snapemoji.AppHarness;
import com.sellelix.snapemoji.MainActivity;
import com.sellelix.snapemoji.MyBragListItemView;
import com.sellelix.snapemoji.R;
import com.sellelix.snapemoji.data.MyEmojiItem;
import com.sellelix.snapemoji.mode.DataLayer;
import com.sellelix.snapemoji.network.HttpManage;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FileImageDecoder.class)
public class MakerTest {

    MainActivity main;

    /** Leaves the overlays the way a person does, by going back. */
    @After
    public void goBack() {
        if (main != null) {
            while (main.getSupportFragmentManager().popBackStackImmediate()) {
                AppHarness.idle();
            }
        }
    }

    /** The 制作 tab: the fixed tabs, then the server's template categories; a template opens the editor. */
    @Test
    public void diyTabListsTemplatesByCategoryAndATemplateOpensTheEditor() {
        ViewPager pager = openDiyTab();
        assertEquals(Arrays.asList("精选", "热门", "最新", "熊猫头", "对话", "表情包"), titles(pager));
        DiyItemsListController list = page(pager, 0);
        assertEquals(8, list.items.size());

        tapUntil(list.recyclerView.getChildAt(0).findViewById(R.id.gifview), "the editor", () -> {
            Intent next = shadowOf(main).getNextStartedActivity();
            return next != null && next.getComponent().getClassName().equals(MyEmojiEditorActivity.class.getName());
        });
    }

    /** Each fixed tab loads its own list, and a category tab the hottest of that category. */
    @Test
    public void hotNewAndCategoryTabsLoadTheirLists() {
        ViewPager pager = openDiyTab();
        assertEquals("熊猫头震惊", page(pager, 1).items.get(0).title);
        assertEquals("熊猫头说话", page(pager, 2).items.get(0).title);
        List<String> category = templateTitles(page(pager, 3));
        assertTrue(category.containsAll(Arrays.asList("熊猫头震惊", "熊猫头说话", "熊猫头干杯")));
        assertFalse(category.contains("对话框"));
    }

    /** The brag maker: a template of a category, its texts filled in, saved to the DIY list, then the share page. */
    @Test
    public void bragMakerFillsTheTextsSavesAndOpensTheSharePage() {
        BragMakerFragment maker = openBragTemplate();
        ViewGroup fields = (ViewGroup) maker.getView().findViewById(R.id.paramete_ly);
        assertEquals(3, fields.getChildCount());
        assertEquals("姓名:姓名", ((TextView) fields.getChildAt(1)).getHint().toString());

        fields.getChildAt(1).performClick();
        type("小明", "下一个");
        type("最佳表情奖", "完成");
        assertEquals("最佳表情奖", maker.textViews.get(1).getText().toString());

        maker.getView().findViewById(R.id.finish).performClick();
        AppHarness.waitFor("the share page", () -> shown(MyBragFinishFragment.class) != null);
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        assertEquals("装逼制作", shown(MyBragFinishFragment.class).from);
        final List<MyEmojiItem> diy = new ArrayList<>();
        AppHarness.waitFor("the DIY list", () -> {
            diy.clear();
            DataLayer.getInstance().getDiyEmojis(callback(diy));
            AppHarness.idle();
            return !diy.isEmpty();
        });
        assertTrue(new File(diy.get(0).hqImageUrl).isFile());
    }

    /** The brag maker, and then its share page, come back with their template and item when the main screen is recreated. */
    @Test
    public void anOpenBragMakerAndItsSharePageAreBackAfterTheMainScreenIsRecreated() {
        openBragTemplate();
        main.recreate();
        AppHarness.idle();
        main = MainActivity.getInstance();
        final BragMakerFragment maker = shown(BragMakerFragment.class);
        AppHarness.waitFor("the template image", () -> maker.baseBitmap != null);
        assertEquals(3, ((ViewGroup) maker.getView().findViewById(R.id.paramete_ly)).getChildCount());

        maker.getView().findViewById(R.id.finish).performClick();
        AppHarness.waitFor("the share page", () -> shown(MyBragFinishFragment.class) != null);
        main.recreate();
        AppHarness.idle();
        main = MainActivity.getInstance();
        assertEquals("装逼制作", shown(MyBragFinishFragment.class).from);
    }

    /** 广场 shows a strip of templates for each category under its name. */
    @Test
    public void squareShowsAStripPerCategory() {
        // as on every run after the first, the categories are cached when the screen opens (on the
        // first, a square page that arrives before them keeps a single empty strip)
        AppHarness.start();
        DataLayer.getInstance().loadEmojiTemplateCategories(callback(new ArrayList<String>()));
        AppHarness.waitFor("the cached categories", () -> DataLayer.getInstance().getZbTemplateCategories() != null);
        final RecyclerView strips = openBrag().fragmentRefs.get(0).get().getController().recyclerView;
        // each strip loads its own templates
        AppHarness.waitFor("the strips", () -> strips.getChildCount() == 3
                && !((MyBragListItemView) strips.getChildAt(1)).templates.isEmpty()
                && ((MyBragListItemView) strips.getChildAt(2)).templates.size() == 3);
        MyBragListItemView first = (MyBragListItemView) strips.getChildAt(1);
        assertEquals("证书", ((TextView) first.findViewById(R.id.titleName)).getText().toString());
        assertEquals(2, first.templates.size());
    }

    /** A photo for an image frame is picked from the gallery and cropped to the frame's shape. */
    @Test
    public void bragPhotoIsCroppedToTheFrameShape() throws Exception {
        BragMakerFragment maker = openBragTemplate();
        maker.addButtons.get(0).performClick();
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.picture_Gallery)).performClick();
        Intent pick = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());

        File photo = new File(main.getCacheDir(), "photo.png");
        FileOutputStream out = new FileOutputStream(photo);
        Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        AppHarness.idle();

        // the crop keeps the shape of the frame, 80 x 54 of the 240 x 180 template
        Intent crop = shadowOf(main).getNextStartedActivity();
        assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());
        assertEquals(80, crop.getIntExtra("CROP_IMAGE_EXTRA_ASPECT_X", 0));
        assertEquals(54, crop.getIntExtra("CROP_IMAGE_EXTRA_ASPECT_Y", 0));
        Activity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        shadowOf(main).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        AppHarness.idle();
        assertTrue(maker.bitmaps.get(0) != null);
    }

    ViewPager openDiyTab() {
        main = AppHarness.start();
        main.findViewById(R.id.bottom_tab_diy).performClick();
        AppHarness.idle();
        final ViewPager pager = (ViewPager) main.findViewById(R.id.diyviewer);
        AppHarness.waitFor("the template categories", () -> pager.getAdapter().getCount() > 3);
        return pager;
    }

    /** The list of the page at position, after selecting its tab, once it has loaded. */
    static DiyItemsListController page(final ViewPager pager, final int position) {
        pager.setCurrentItem(position);
        AppHarness.idle();
        final MyDIYFragment diy = shown(MyDIYFragment.class);
        AppHarness.waitFor("page " + position, () -> diy.pageRefs.get(position) != null
                && !diy.pageRefs.get(position).get().getTemplate().items.isEmpty());
        return diy.pageRefs.get(position).get().getTemplate();
    }

    /** Opens the brag maker from the "+" sheet; its tabs are 广场 and the template categories. */
    MyBragTemplateFragment openBrag() {
        main = AppHarness.start();
        main.findViewById(R.id.bottom_tab_add).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.brag_image).performClick();
        AppHarness.idle();
        final MyBragTemplateFragment brag = shown(MyBragTemplateFragment.class);
        final ViewPager pager = (ViewPager) brag.getView().findViewById(R.id.zhuangbiviewpager);
        AppHarness.waitFor("the brag categories", () -> pager.getAdapter().getCount() > 1);
        assertEquals(Arrays.asList("广场", "证书", "朋友圈"), titles(pager));
        return brag;
    }

    /** Opens the 证书 tab of the brag maker and its first template. */
    BragMakerFragment openBragTemplate() {
        MyBragTemplateFragment brag = openBrag();
        brag.viewPager.setCurrentItem(1);
        AppHarness.idle();
        final BragListPresenter certificates = brag.fragmentRefs.get(1).get().getController();
        AppHarness.waitFor("the 证书 templates", () -> certificates.templates.size() == 2);
        final RecyclerView grid = certificates.recyclerView;
        tapUntil(grid.getChildAt(0).findViewById(R.id.gifview), "the maker", () -> shown(BragMakerFragment.class) != null);
        final BragMakerFragment maker = shown(BragMakerFragment.class);
        AppHarness.waitFor("the template image", () -> maker.baseBitmap != null);
        return maker;
    }

    /**
     * Taps a picture until it opens what it leads to, as a person taps again while it still
     * loads (a tap before that only reloads it); once in 3 seconds, so a reload can finish before
     * the next one starts on a busy machine.
     */
    static void tapUntil(final View picture, String what, final Callable<Boolean> opened) {
        final long[] tapped = {0};
        AppHarness.waitFor(what, () -> {
            if (System.currentTimeMillis() - tapped[0] > 3000) {
                tapped[0] = System.currentTimeMillis();
                picture.performClick();
                AppHarness.idle();
            }
            return opened.call();
        });
    }

    /** Types into the open text dialog and presses its button. */
    static void type(String text, String button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.input_comment)).setText(text);
        TextView done = (TextView) dialog.findViewById(R.id.btn_publish_comment);
        assertEquals(button, done.getText().toString());
        done.performClick();
        AppHarness.idle();
    }

    /** The fragment of that class on the screen, at any depth. */
    static <T extends Fragment> T shown(Class<T> type) {
        return find(MainActivity.getInstance().getSupportFragmentManager(), type);
    }

    static <T extends Fragment> T find(FragmentManager fm, Class<T> type) {
        for (Fragment f : fm.getFragments()) {
            T inner = type.isInstance(f) ? type.cast(f) : f.getHost() != null ? find(f.getChildFragmentManager(), type) : null;
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }

    static List<String> titles(ViewPager pager) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            out.add(pager.getAdapter().getPageTitle(i).toString());
        }
        return out;
    }

    static List<String> templateTitles(DiyItemsListController list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.items.size(); i++) {
            out.add(list.items.get(i).title);
        }
        return out;
    }

    static <T> DataLayer.LoadCallback<List<T>> callback(final List<T> into) {
        return new DataLayer.LoadCallback<List<T>>() {
            @Override
            public void onFinish(List<T> data, int source) {
                into.addAll(data);
            }

            @Override
            public void onFailed(HttpManage.eTYNetworkStatus status, Exception e, int source) {
            }

            @Override
            public void onProgress(String url, long current, long total, int source) {
            }
        };
    }
}
