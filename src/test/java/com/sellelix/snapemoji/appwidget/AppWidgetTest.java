/*
 * Drives the app widget's window and its guide dialog under Robolectric. Each test starts the app,
 * marks MainActivity as the top task and clears the guide settings, so no test depends on what an
 * earlier one saved. openWidget opens AppWidgetActivity as a tap over WeChat, top finds its
 * current fragment, and results polls the result grid until it shows a given number of tiles. The
 * tests cover searching and sharing, recent tags, rerunning a search in place, the guide's cancel
 * path, and the guide's weekly limit.
 */
package com.sellelix.snapemoji.appwidget;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.sellelix.snapemoji.AppHarness;
import com.sellelix.snapemoji.MainActivity;
import com.sellelix.snapemoji.MyEmojiItemView;
import com.sellelix.snapemoji.MyHotTagItemView;
import com.sellelix.snapemoji.R;
import com.sellelix.snapemoji.mode.AppSettings;
import com.sellelix.snapemoji.service.EmojiAppWidgetService;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;

import layout.appwidget.AppWidgetSearchResultFragment;
import layout.emoji_items_explore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppWidgetTest {

    /**
     * Settings read by the guide: clearing all three makes the guide look never seen.
     */
    static final String[] GUIDE_KEYS = {"userSecondMClick", "userLastClickDate", "userClickMark"};

    MainActivity main;

    @Before
    public void start() {
        // start runs before forget, so anything the app writes to these keys while starting is
        // cleared too.
        main = AppHarness.start();
        onTop(main, MainActivity.class);
        forget();
    }

    /** AppSettings keeps its preferences across the tests of a JVM: the guide starts unseen. */
    @After
    public void forget() {
        for (String key : GUIDE_KEYS) {
            AppSettings.getInstance().setConfig(key, null);
        }
    }

    static void onTop(Context context, Class<?> activity) {
        // Replaces the shadow ActivityManager's running tasks with this single task, so any
        // running-tasks query reports the given activity as the top one.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(context, activity);
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }

    /** The widget's window, opened by a tap on the widget over WeChat (as the service opens it). */
    AppWidgetActivity openWidget() {
        // Both the saved setting and the intent extra name WeChat's package, so the widget treats
        // WeChat as the app it was opened over.
        AppSettings.getInstance().setConfig("prevthirdpacket", "com.tencent.mm");
        Intent intent = new Intent(main, AppWidgetActivity.class).putExtra("packetName", "com.tencent.mm");
        // setup takes the activity through create, start and resume, so its views exist when the
        // test uses them.
        AppWidgetActivity widget = Robolectric.buildActivity(AppWidgetActivity.class, intent).setup().get();
        onTop(main, AppWidgetActivity.class);
        AppHarness.idle();
        return widget;
    }

    static <T extends Fragment> T top(AppWidgetActivity activity, Class<T> type) {
        // Pending fragment transactions are run before the search, so a fragment just added or
        // replaced is already in the list.
        AppHarness.idle();
        activity.getSupportFragmentManager().executePendingTransactions();
        T found = null;
        // Every match overwrites the previous one, so the last matching fragment in the manager's
        // list is returned, or null if none matches.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                found = type.cast(f);
            }
        }
        return found;
    }

    /** The result grid, once it shows n tiles. */
    static RecyclerView results(AppWidgetActivity widget, final int n) {
        final RecyclerView grid = top(widget, AppWidgetSearchResultFragment.class).getView().findViewById(R.id.recycler_view);
        AppHarness.waitFor("the results", () -> {
            // The grid only gets child views from a layout pass, so each poll forces one at 1080
            // by 1920 before counting the tiles.
            grid.measure(0, 0);
            grid.layout(0, 0, 1080, 1920);
            // Both counts must match: the adapter can already hold n items while no tile view has
            // been laid out.
            return grid.getAdapter().getItemCount() == n && grid.getChildCount() == n;
        });
        return grid;
    }

    @Test
    public void aSearchInTheWidgetListsTheEmojisAndATapSharesToWeChat() {
        AppWidgetActivity widget = openWidget();
        ((EditText) widget.findViewById(R.id.etSearch)).setText("猫");
        widget.findViewById(R.id.mSearchImage).performClick();
        // 猫爪 and 猫咪发呆.
        RecyclerView grid = results(widget, 2);

        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        // WeChat is installed and storage write access granted before the tap, so the share can
        // reach the point where it starts WeChat.
        shadowOf(main.getPackageManager()).installPackage(wechat);
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Empties the queue of activities started so far, so the later peek can only see the
        // activity started by the share.
        while (shadowOf(main.getApplication()).getNextStartedActivity() != null) {
        }
        final AppWidgetEmojiItemView tile = (AppWidgetEmojiItemView) grid.getChildAt(0);
        // The tile is tapped only once its image has loaded.
        AppHarness.waitFor("the preview", () -> tile.imageLoaded);
        tile.gifView.performClick();
        AppHarness.waitFor("the WeChat share", () -> shadowOf(main.getApplication()).peekNextStartedActivity() != null);
        assertEquals("com.tencent.mm", shadowOf(main.getApplication()).getNextStartedActivity().getComponent().getPackageName());
        // Sharing also closes the widget window.
        assertTrue(widget.isFinishing());
    }

    /** The searched keyword comes back as a recent tag, whose tap searches it again. */
    @Test
    public void aRecentTagInTheWidgetSearchesItsKeywordAgain() {
        AppWidgetActivity widget = openWidget();
        // Searches directly through the result fragment, with the same WeChat package the widget
        // was opened with.
        AppWidgetSearchResultFragment.showSearch("狗", true, "com.tencent.mm");
        results(widget, 1);
        // The widget is closed and reopened so the recent tag has to come back from what the first
        // search saved.
        widget.finish();

        final AppWidgetActivity again = openWidget();
        final GridView recent = (GridView) again.findViewById(R.id.recentGridView);
        AppHarness.waitFor("the recent tag", () -> recent.getAdapter().getCount() > 0);
        // The tag view is built straight from the adapter, since the grid itself has not been laid
        // out.
        MyHotTagItemView tag = (MyHotTagItemView) recent.getAdapter().getView(0, null, recent);
        assertEquals("狗", ((TextView) tag.findViewById(R.id.textView)).getText().toString());
        tag.findViewById(R.id.textView).performClick();
        results(again, 1);

        // Clearing history must empty the adapter and hide the whole recent section.
        again.findViewById(R.id.clearHistoryButton).performClick();
        AppHarness.waitFor("no recent tags", () -> recent.getAdapter().getCount() == 0);
        assertEquals(View.GONE, again.findViewById(R.id.recentLayout).getVisibility());
    }

    /** A new search in the result page reruns it there instead of stacking another page. */
    @Test
    public void aSearchFromTheResultPageReusesIt() {
        AppWidgetActivity widget = openWidget();
        AppWidgetSearchResultFragment first = AppWidgetSearchResultFragment.showSearch("猫", true, "com.tencent.mm");
        results(widget, 2);
        ((EditText) first.getView().findViewById(R.id.etSearch)).setText("狗");
        first.getView().findViewById(R.id.mSearchImage).performClick();
        assertSame(first, top(widget, AppWidgetSearchResultFragment.class));
        // 狗头 (the video 小狗转圈圈 is not searched).
        results(widget, 1);
        // A single back-stack entry shows that the second search did not push a second result
        // page.
        assertEquals(1, widget.getSupportFragmentManager().getBackStackEntryCount());
    }

    /** The guide before a WeChat share: "cancel" switches the widget off and shares. */
    @Test
    public void cancellingTheGuideStopsTheWidgetAndShares() {
        // The widget service is created but not started, so the test can check that cancelling the
        // guide stops it.
        ServiceController<EmojiAppWidgetService> running = Robolectric.buildService(EmojiAppWidgetService.class);
        EmojiAppWidgetService service = running.create().get();
        main.findViewById(R.id.bottom_tab_emoji).performClick();
        final MyEmojiItemView[] tiles = new MyEmojiItemView[1];
        // The lambda cannot assign a local variable, so the first tile is captured through a
        // one-element array; the wait ends once the explore list exists and has its first tile
        // laid out.
        AppHarness.waitFor("the newest emojis", () -> emoji_items_explore.currentInstance() != null
                && (tiles[0] = (MyEmojiItemView) emoji_items_explore.currentInstance().getItemsList().recycler.getChildAt(0)) != null);
        MyEmojiItemView tile = tiles[0];

        // The count of sent WeChat requests is taken before the tap, so the later wait detects
        // only the new share.
        int sent = WXAPIFactory.sentRequests.size();
        tile.findViewById(R.id.firstShareButton).performClick();
        AlertDialog guide = ShadowAlertDialog.getLatestAlertDialog();
        guide.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHarness.idle();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals("false", AppSettings.getInstance().getConfigValue("AppWidget_open"));
        AppHarness.waitFor("the WeChat share", () -> WXAPIFactory.sentRequests.size() > sent);

        tile.findViewById(R.id.firstShareButton).performClick();
        // The second tap opens no new dialog: the latest one is still the guide from the first
        // tap.
        assertSame(guide, ShadowAlertDialog.getLatestAlertDialog());
        running.destroy();
    }

    static String daysAgo(int days) {
        // Subtracts days times 86400000 ms, plus one more minute, so the date is just over that
        // many days back; for daysAgo(7) that is 7 days and 1 minute ago. The long literal keeps
        // the product from overflowing an int.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - days * 86400000L - 60000));
    }

    @Test
    public void theGuideShowsAtMostOnceAWeekAndNeverOnceMarked() {
        GuideUserAction guide = new GuideUserAction();
        // The second call returns false right after the first returned true, so a guide that can
        // show also leaves a mark that blocks the next check.
        assertTrue(guide.canShowGuide());
        assertFalse(guide.canShowGuide());
        // Six days since the last click keeps the guide hidden; from seven days on it can show
        // again.
        AppSettings.getInstance().setConfig("userLastClickDate", daysAgo(6));
        assertFalse(guide.canShowGuide());
        AppSettings.getInstance().setConfig("userLastClickDate", daysAgo(7));
        assertTrue(guide.canShowGuide());
        guide.recordClickDate();
        assertFalse(guide.canShowGuide());

        AppSettings.getInstance().setConfig("userLastClickDate", daysAgo(8));
        // Once userClickMark is "true", even eight days since the last click leaves the guide
        // hidden.
        AppSettings.getInstance().setConfig("userClickMark", "true");
        assertFalse(guide.canShowGuide());
    }
}
