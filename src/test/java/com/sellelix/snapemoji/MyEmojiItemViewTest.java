/*
 * Robolectric tests for MyEmojiItemView tiles: a tap loads the full image and a second tap opens
 * the detail; a long press opens multi-select; quick share goes through a widget guide to WeChat
 * and QQ; on the 我 tab, delete mode drops a favorite. shows reports whether a fragment of a class
 * exists once pending transactions have run. newestTiles opens the 表情 tab and waits for its grid.
 * Each test starts its own MainActivity through AppHarness.start.
 */
package com.sellelix.snapemoji;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.sellelix.snapemoji.data.MyEmojiItem;
import com.sellelix.snapemoji.mode.AppSettings;
import com.sellelix.snapemoji.service.EmojiAppWidgetService;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import layout.MyItemDetailFragment;
import layout.emoji_items_explore;
import layout.floatwidget.MultiSelectFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyEmojiItemViewTest {

    /**
     * Pending transactions run first, so a fragment that a click has just added is counted. Any
     * fragment of the class counts, visible or not.
     */
    static <T extends Fragment> boolean shows(MainActivity main, Class<T> type) {
        main.getSupportFragmentManager().executePendingTransactions();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return true;
            }
        }
        return false;
    }

    /** The tiles of the 表情 tab's newest page, once the first shows its preview. */
    static RecyclerView newestTiles(MainActivity main) {
        main.findViewById(R.id.bottom_tab_emoji).performClick();
        AppHarness.waitFor("the newest emojis with the first preview", () -> {
            // the page of an earlier test's activity stays current until this one's is created
            if (emoji_items_explore.currentInstance() == null || emoji_items_explore.currentInstance().getActivity() != main) {
                return false;
            }
            RecyclerView grid = emoji_items_explore.currentInstance().getItemsList().recycler;
            // More than one child is required because a test long-presses the second tile. The
            // first child is cast to MyEmojiItemView, and its preview must have finished loading.
            return grid.getChildCount() > 1 && ((MyEmojiItemView) grid.getChildAt(0)).imageLoaded;
        });
        return emoji_items_explore.currentInstance().getItemsList().recycler;
    }

    @Test
    public void aTapLoadsTheFullImageThenOpensTheDetailAndALongPressOpensMultiSelect() {
        final MainActivity main = AppHarness.start();
        RecyclerView grid = newestTiles(main);
        final MyEmojiItemView tile = (MyEmojiItemView) grid.getChildAt(0);
        // The tile first shows the preview URL. The first tap loads the best image but must not
        // open the detail; the second tap opens it.
        assertEquals(AppSettings.getInstance().getPreviewUrl(tile.emoji), tile.currentImageKey);

        tile.gifView.performClick();
        AppHarness.waitFor("the full image", () -> tile.imageLoaded);
        assertEquals(AppSettings.getInstance().getBestImageUrl(tile.emoji), tile.currentImageKey);
        assertFalse(shows(main, MyItemDetailFragment.class));
        tile.gifView.performClick();
        AppHarness.waitFor("the detail", () -> shows(main, MyItemDetailFragment.class));

        // Back leaves the detail before the second tile is long-pressed, which must add a
        // MultiSelectFragment.
        main.onBackPressed();
        ((MyEmojiItemView) grid.getChildAt(1)).gifView.performLongClick();
        AppHarness.waitFor("multi-select", () -> shows(main, MultiSelectFragment.class));
    }

    @Test
    public void quickShareFirstOffersTheWidgetGuideThenSendsToWeChatAndQq() {
        MainActivity main = AppHarness.start();
        final MyEmojiItemView tile = (MyEmojiItemView) newestTiles(main).getChildAt(0);
        // The number of WeChat requests sent so far is recorded, so the wait below can detect one
        // new request.
        final int wechat = WXAPIFactory.sentRequests.size();
        // The first quick share shows a guide dialog. Its positive button must start
        // EmojiAppWidgetService.
        tile.firstShareButton.performClick();
        AlertDialog guide = ShadowAlertDialog.getLatestAlertDialog();
        guide.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.idle();
        assertEquals(EmojiAppWidgetService.class.getName(),
                shadowOf(main.getApplication()).getNextStartedService().getComponent().getClassName());

        // The second quick share shows no guide and must send a request to WeChat.
        tile.firstShareButton.performClick();
        AppHarness.waitFor("the WeChat share", () -> WXAPIFactory.sentRequests.size() > wechat);
        // Before the QQ share, the com.tencent.mobileqq package is installed and the
        // external-storage write permission is granted. The activity started must belong to that
        // package.
        PackageInfo qq = new PackageInfo();
        qq.packageName = "com.tencent.mobileqq";
        shadowOf(main.getPackageManager()).installPackage(qq);
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        tile.qqShareButton.performClick();
        AppHarness.waitFor("the QQ share", () -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals("com.tencent.mobileqq", shadowOf(main).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void onTheMeTabALongPressAsksForDeleteModeWhereDeleteDropsTheFavorite() {
        MainActivity main = AppHarness.start();
        final List<String> heard = new ArrayList<>();
        IntentFilter filter = new IntentFilter("TAB_ME_DELETE_MODE");
        filter.addAction("RES_FAV_CHANGE_EVENT");
        LocalBroadcastManager.getInstance(main).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Records each action together with its boolean "value" extra. The extra defaults
                // to true when it is absent.
                heard.add(intent.getAction() + intent.getBooleanExtra("value", true));
            }
        }, filter);
        MyEmojiItem item = new MyEmojiItem();
        item.resId = "e03";
        item.hqImageUrl = "http://localhost:" + AppHarness.server().port() + "/files/e03.png";

        // A tile for the 我 tab with delete mode off hides its delete button. A long press must
        // send exactly one TAB_ME_DELETE_MODE broadcast with value true.
        MyEmojiItemView tile = MyEmojiItemView.create(main, "我");
        tile.setmEmoji(item, "tab_me0", false, null);
        assertEquals(View.GONE, tile.deleteButton.getVisibility());
        tile.gifView.performLongClick();
        AppHarness.idle();
        assertEquals("[TAB_ME_DELETE_MODEtrue]", heard.toString());

        // Setting the same item again with delete mode on shows the delete button. Clicking it
        // must send RES_FAV_CHANGE_EVENT with value false as the second broadcast heard.
        tile.setmEmoji(item, "tab_me0", true, null);
        assertEquals(View.VISIBLE, tile.deleteButton.getVisibility());
        tile.deleteButton.performClick();
        AppHarness.waitFor("the favorite change", () -> heard.size() > 1);
        assertEquals("RES_FAV_CHANGE_EVENTfalse", heard.get(1));
    }
}
