/*
 * Robolectric tests that drive the settings screen the way a user does: before each test the app
 * is started through AppHarness, and each test opens settings from the 我 tab. Rows of the settings
 * list are found by the text they start with and tapped through performItemClick. Results are read
 * back through shadows and app state: started activities and services, the clipboard, the latest
 * alert dialog, a web view's last loaded URL and the config values kept by AppSettings.
 * AppHarness.idle runs posted work between steps, and waitFor polls where a result arrives later,
 * such as the server's settings or the recomputed cache size.
 */
package layout.setting;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.sellelix.snapemoji.AppHarness;
import com.sellelix.snapemoji.MainActivity;
import com.sellelix.snapemoji.R;
import com.sellelix.snapemoji.mode.AppSettings;
import com.sellelix.snapemoji.mode.DataLayer;
import com.sellelix.snapemoji.service.EmojiAppWidgetService;
import com.sellelix.snapemoji.utils.FileUtils;
import com.sina.weibo.sdk.component.view.AttentionComponentView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Set afresh by start() before every test; the helpers below read views and shadows through
     * it.
     */
    MainActivity main;

    @Before
    public void start() {
        main = AppHarness.start();
    }

    /** The newest fragment of that class, once its transaction has run. */
    <T extends Fragment> T shown(Class<T> type) {
        AppHarness.idle();
        // Idling alone can leave a transaction that a click queued still pending, and its fragment
        // would then be missing from getFragments.
        main.getSupportFragmentManager().executePendingTransactions();
        // The loop keeps overwriting found, so the last match in the manager's list wins; null
        // when nothing matches.
        T found = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                found = type.cast(f);
            }
        }
        return found;
    }

    /** 我 → the settings button. */
    MySettingFragment openSettings() {
        main.findViewById(R.id.bottom_tab_me).performClick();
        AppHarness.idle();
        main.findViewById(R.id.tab_me_fragment).findViewById(R.id.setting_button_id).performClick();
        MySettingFragment settings = shown(MySettingFragment.class);
        assertNotNull(settings);
        return settings;
    }

    ListView list() {
        ListView list = (ListView) main.findViewById(R.id.setting_list);
        // Forces a measure and a layout pass at a fixed 1080 x 1920, so the row views exist for
        // getChildAt and performItemClick.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    /** The text of the row that starts with prefix. */
    String row(String prefix) {
        ListView list = list();
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            // Matching on a prefix of the adapter item's text lets rows that append a value to
            // their label, such as the cache size, still be found.
            if (item != null && item.toString().startsWith(prefix)) {
                return item.toString();
            }
        }
        return null;
    }

    /** Taps the row that starts with prefix, as a person taps it. */
    void tap(String prefix) {
        ListView list = list();
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item != null && item.toString().startsWith(prefix)) {
                // getChildAt indexes only the views on screen, so the adapter position is shifted
                // by the first visible position; for example, position 5 with position 2 first
                // visible is child 3.
                list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, i);
                AppHarness.idle();
                return;
            }
        }
        // Fails the test with the missing label in its message instead of silently tapping
        // nothing.
        throw new AssertionError("no row " + prefix);
    }

    String clipboard() {
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        // Reads only the first item of the primary clip, which is where the app's copy actions put
        // their text.
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    /**
     * Presses the positive button of the newest alert dialog, for the actions that ask before they
     * run (the WeChat copy, clearing the cache).
     */
    void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.idle();
    }

    /** The WeChat row copies the account the server's settings name (fetched as DataLayer does). */
    @Test
    public void theSettingsRowsFollowCopyRateAndOpenTheirPages() {
        // The WeChat row's account comes from the server's settings, so they are fetched and
        // waited for before the screen opens.
        DataLayer.getInstance().refreshSettings(null);
        AppHarness.waitFor("the server's settings", new Callable<Boolean>() {
            public Boolean call() {
                return DataLayer.getInstance().getSettingByKey("e_wpid") != null;
            }
        });
        openSettings();
        tap(main.getString(R.string.setting_attention_weibo));
        // The newest recorded follow request is the one this tap has just made.
        AttentionComponentView.RequestParam follow = AttentionComponentView.follows.get(AttentionComponentView.follows.size() - 1);
        assertEquals(AppSettings.getInstance().getSinaAlternateId(), follow.attentionScreenName);

        // Index 3 is the WeChat row in the list's current order; reordering the rows breaks this
        // lookup.
        list().getChildAt(3).findViewById(R.id.setting_wechat_id).performClick();
        confirm();
        assertEquals("emoji_demo_account", clipboard());

        tap(main.getString(R.string.setting_reviews));
        // Without checkActivities, Robolectric records the market link as started even though no
        // app handles it.
        assertEquals(Uri.parse("market://details?id=com.sellelix.snapemoji"), shadowOf(main).getNextStartedActivity().getData());

        tap("手机信息");
        assertEquals(Build.BRAND + "_" + Build.MODEL + "_Android " + Build.VERSION.RELEASE, clipboard());

        tap(main.getString(R.string.setting_recommend_friends));
        assertNotNull(shown(ShareFriendsFragment.class));
        main.onBackPressed();

        tap(main.getString(R.string.setting_appwidget));
        assertNotNull(shown(AppWidgetSettingFragment.class));
    }

    /** With no app for market links, rating opens the installed app market's page. */
    @Test
    public void rateFallsBackToAnInstalledMarket() {
        ComponentName market = new ComponentName("com.xiaomi.market", "com.xiaomi.market.ui.MarketTabActivity");
        // A fake market app is registered under the generic app-market category so the fallback
        // has something to find.
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(market);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_APP_MARKET);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(market, filter);
        // Robolectric matches explicit intents against the filters too.
        filter = new IntentFilter(filter);
        filter.addDataScheme("market");
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(market, filter);
        // Makes an intent that resolves to no activity fail as on a device, instead of being
        // recorded as started, so the rating goes down its fallback path.
        shadowOf(main.getApplication()).checkActivities(true);
        openSettings();
        tap(main.getString(R.string.setting_reviews));
        Intent rate = shadowOf(main).getNextStartedActivity();
        assertEquals(market, rate.getComponent());
        assertEquals("market://details?id=com.sellelix.snapemoji", rate.getDataString());
    }

    @Test
    public void theAutoLoadToggleIsKeptForTheNextVisit() {
        openSettings();
        ToggleButton toggle = (ToggleButton) list().getChildAt(1).findViewById(R.id.mCheckSwithcButton);
        // on is the state expected after the click; the config stores it as the string "true" or
        // "false".
        boolean on = !toggle.isChecked();
        toggle.performClick();
        assertEquals(String.valueOf(on), AppSettings.getInstance().getConfigValue("AutoLoad_open"));
        main.onBackPressed();
        AppHarness.idle();

        // Reopening builds a new settings page, so the toggle's state can only come from the
        // stored config and not from the old view.
        openSettings();
        toggle = (ToggleButton) list().getChildAt(1).findViewById(R.id.mCheckSwithcButton);
        assertEquals(on, toggle.isChecked());
        toggle.performClick();
        assertEquals(String.valueOf(!on), AppSettings.getInstance().getConfigValue("AutoLoad_open"));
    }

    @Test
    public void clearingTheCacheShowsTheSizeBeforeAndNoneAfter() throws Exception {
        FileOutputStream out = new FileOutputStream(new File(FileUtils.getImagesDir(main), "cached.gif"));
        // 3 MiB of zeros, so the clear-cache row shows 3 followed by decimals and MB; the regex
        // accepts any decimals.
        out.write(new byte[3 * 1024 * 1024]);
        out.close();
        openSettings();
        final String clear = main.getString(R.string.setting_clear_cache);
        assertTrue(row(clear), row(clear).matches(clear + "3\\.\\d+MB"));

        tap(clear);
        confirm();
        // The size is recomputed after clearing, so the test waits until the row shows the bare
        // label.
        AppHarness.waitFor("the cache size row", new Callable<Boolean>() {
            public Boolean call() {
                return clear.equals(row(clear));
            }
        });
    }

    /** With the picture folder unlistable (a file in its place), the settings open with no size to clear. */
    @Test
    public void theSettingsOpenWhenThePictureFolderCannotBeListed() throws Exception {
        File images = new File(FileUtils.getImagesDir(main));
        File moved = new File(images.getParent(), "images.moved");
        // The folder is moved aside and a plain file takes its path, so listing it fails; both
        // steps must succeed for the test to mean anything.
        assertTrue(images.renameTo(moved) && images.createNewFile());
        try {
            openSettings();
            String clear = main.getString(R.string.setting_clear_cache);
            // The label with nothing after it means no size was added.
            assertEquals(clear, row(clear));
        } finally {
            // Restores the real folder, since later tests in the same JVM use it.
            images.delete();
            moved.renameTo(images);
        }
    }

    @Test
    public void theWidgetSwitchStopsAndStartsTheServiceAndTheLinksOpenHelpAndPermission() {
        ServiceController<EmojiAppWidgetService> running = Robolectric.buildService(EmojiAppWidgetService.class);
        // The service is created first, so stopSelf can be observed on this instance when the
        // switch turns it off.
        EmojiAppWidgetService service = running.create().get();
        // A first visit (AppSettings keeps its preferences across the tests of a JVM).
        AppSettings.getInstance().setConfig("AppWidget_open", null);
        openSettings();
        tap(main.getString(R.string.setting_appwidget));
        View page = shown(AppWidgetSettingFragment.class).getView();
        // With the setting unset, opening the widget page starts the service and shows the switch
        // on.
        assertEquals(EmojiAppWidgetService.class.getName(),
                shadowOf(main.getApplication()).getNextStartedService().getComponent().getClassName());
        ToggleButton toggle = (ToggleButton) page.findViewById(R.id.mCheckSwithcButton);
        assertTrue(toggle.isChecked());

        toggle.performClick();
        assertEquals("false", AppSettings.getInstance().getConfigValue("AppWidget_open"));
        // Turning the switch off stores false and makes the running service stop itself.
        assertTrue(shadowOf(service).isStoppedBySelf());
        toggle.performClick();
        assertEquals("true", AppSettings.getInstance().getConfigValue("AppWidget_open"));
        assertEquals(EmojiAppWidgetService.class.getName(),
                shadowOf(main.getApplication()).getNextStartedService().getComponent().getClassName());

        page.findViewById(R.id.link_text).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(main).getNextStartedActivity().getAction());
        page.findViewById(R.id.systemguide).performClick();
        Intent guide = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, guide.getAction());
        // The overlay-permission screen is opened for this app's own package.
        assertEquals("package:com.sellelix.snapemoji", guide.getDataString());
        // Ends the service built at the start of this test.
        running.destroy();
    }

    @Test
    public void theCopyrightAndPrivacyPagesLoadTheServersPages() {
        openSettings();
        tap(main.getString(R.string.setting_copyrights));
        WebView copyright = (WebView) shown(CopyRightFragment.class).getView().findViewById(R.id.copyright_content);
        // Both pages load from the server base URL for "cn", with a different page name appended.
        assertEquals(AppSettings.getInstance().getServerUrl("cn") + "copyrights.html", shadowOf(copyright).getLastLoadedUrl());

        // The privacy page is opened through its static show call rather than through a settings
        // row.
        ServiceAgreeFragment.show();
        WebView privacy = (WebView) shown(ServiceAgreeFragment.class).getView().findViewById(R.id.service_agree_content);
        assertEquals(AppSettings.getInstance().getServerUrl("cn") + "privacy.htm", shadowOf(privacy).getLastLoadedUrl());
    }
}
