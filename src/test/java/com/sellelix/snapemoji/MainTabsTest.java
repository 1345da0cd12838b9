/*
 * Robolectric tests for the main activity's bottom tabs and the flows they start: switching pages,
 * taking a picked picture through the cropper into the editor, refreshing the feed when its tab is
 * tapped again, the feedback link, the mobile-data reminder bar, and the message badge. tap and
 * text are small helpers. tap clicks a view and idles the harness; text reads a TextView.
 * refreshed advances the main looper until the feed's spinner stops. api posts JSON to the local
 * server as a separate client would, sending the body through XorUtils.xorEncrypt and passing the
 * reply through it again before parsing. Two tests change process-wide state (AutoLoadSettings and
 * an AppSettings config key) before starting the activity.
 */
package com.sellelix.snapemoji;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.bottomview.ui.dialog.BottomViewDialog;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sellelix.snapemoji.data.MyCommentItem;
import com.sellelix.snapemoji.flags.AutoLoadSettings;
import com.sellelix.snapemoji.mode.AppSettings;
import com.sellelix.snapemoji.network.HttpManage;
import com.sellelix.snapemoji.utils.XorUtils;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import layout.MyFeature;
import layout.maker.MyEmojiEditorActivity;
import layout.message.MyUserMessageFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainTabsTest {

    /**
     * Idling after the click lets the work the click posted run before any assertion: fragment
     * switches, dialogs and started activities.
     */
    static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        AppHarness.idle();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Tabs switch the pages; "+" → camera/gallery → pick → crop → the editor gets the cropped picture. */
    @Test
    public void tabsSwitchPagesAndPlusTakesAPickedPictureThroughCropToTheEditor() throws Exception {
        MainActivity main = AppHarness.start();
        // The discovery pager is shown at start. Each tab tap shows its own fragment and hides the
        // one shown before it.
        assertTrue(main.findViewById(R.id.pageviewer).isShown());
        tap(main, R.id.bottom_tab_emoji);
        assertTrue(main.findViewById(R.id.tab_emoji_fragment).isShown());
        assertFalse(main.findViewById(R.id.pageviewer).isShown());
        tap(main, R.id.bottom_tab_diy);
        assertTrue(main.findViewById(R.id.tab_diy_fragment).isShown());
        tap(main, R.id.bottom_tab_me);
        assertTrue(main.findViewById(R.id.tab_me_fragment).isShown());
        assertFalse(main.findViewById(R.id.tab_emoji_fragment).isShown());
        tap(main, R.id.bottom_tab_discovery);
        assertTrue(main.findViewById(R.id.pageviewer).isShown());
        assertFalse(main.findViewById(R.id.tab_me_fragment).isShown());

        tap(main, R.id.bottom_tab_add);
        // The add button opens a bottom sheet. Its camera item opens a second dialog for the
        // picture source. Choosing the gallery must close both dialogs and start an ACTION_PICK
        // activity for result.
        BottomViewDialog sheet = (BottomViewDialog) ShadowDialog.getLatestDialog();
        sheet.getView().findViewById(R.id.camera_image).performClick();
        Dialog source = ShadowDialog.getLatestDialog();
        assertEquals("图片来源", ((TextView) source.findViewById(R.id.titletext)).getText().toString());
        source.findViewById(R.id.picture_Gallery).performClick();
        assertFalse(sheet.isShowing() || source.isShowing());
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        // A blank 40x30 PNG in the cache directory is returned as the pick result. The activity
        // must then start CropImageActivity for result.
        File picture = new File(main.getCacheDir(), "picked.png");
        try (OutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        Intent crop = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());
        // The cropper is really built from the crop intent so its result code and result intent
        // are real. Feeding them back must start the editor with an emojiItem JSON extra whose
        // hqImageUrl is the cropped file's path.
        Activity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        shadowOf(main).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        Intent editor = shadowOf(main).getNextStartedActivity();
        assertEquals(MyEmojiEditorActivity.class.getName(), editor.getComponent().getClassName());
        JsonObject item = JsonParser.parseString(editor.getStringExtra("emojiItem")).getAsJsonObject();
        assertEquals(CropImage.getActivityResult(shadowOf(cropper).getResultIntent()).getUri().getPath(),
                item.get("hqImageUrl").getAsString());
    }

    /** Tapping 趣图 again takes the feed back to its top and refreshes it; with nothing new on the server it adds nothing. */
    @Test
    public void reselectingTheFeedTabScrollsToTopAndRefreshes() {
        MainActivity main = AppHarness.start();
        final MyFeature feature = MyFeature.getCurrent();
        // More than five rows are needed so that scrolling to position 5 moves the first visible
        // row away from 0.
        AppHarness.waitFor("the feed", () -> feature.getFeatureList().recyclerView.getAdapter().getItemCount() > 5);
        RecyclerView list = feature.getFeatureList().recyclerView;
        int rows = list.getAdapter().getItemCount();
        list.scrollToPosition(5);
        AppHarness.idle();
        // findFirstVisibleItemPositions returns one position per span of the staggered grid. Index
        // 0 is the first span.
        assertTrue(feature.getFeatureList().layoutManager.findFirstVisibleItemPositions(null)[0] > 0);
        main.findViewById(R.id.bottom_tab_discovery).performClick();
        // checked before idling: idling can run the page's arrival and, by animation frames, its stop 500 ms later
        assertTrue(feature.getFeatureList().swipeRefresh.isRefreshing());
        AppHarness.idle();
        assertEquals(0, feature.getFeatureList().layoutManager.findFirstVisibleItemPositions(null)[0]);
        refreshed(feature);
        assertEquals(rows, list.getAdapter().getItemCount());
    }

    /** Waits for a refresh of the page to end: its spinner stops 500 ms after the page arrives. */
    static void refreshed(MyFeature feature) {
        // Each poll advances the main looper clock by 600 ms, more than the spinner's 500 ms stop
        // delay. This lets the delayed stop run without waiting in real time.
        AppHarness.waitFor("the refresh", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            return !feature.getFeatureList().swipeRefresh.isRefreshing();
        });
    }

    /** The feedback button opens the QQ group link; without QQ it says so. */
    @Test
    public void feedbackOpensTheQqGroupOrSaysQqIsMissing() {
        MainActivity main = AppHarness.start();
        tap(main, R.id.feedbackFloatActionButton);
        // The first tap must start an activity whose data URI uses the mqqopensdkapi scheme.
        assertTrue(shadowOf(main).getNextStartedActivity().getDataString().startsWith("mqqopensdkapi://bizAgent/qm/qr?"));
        // With checkActivities(true), Robolectric throws ActivityNotFoundException for intents
        // nothing resolves. The second tap therefore has no handler and must end in the toast
        // checked below.
        shadowOf(main.getApplication()).checkActivities(true);
        tap(main, R.id.feedbackFloatActionButton);
        assertEquals("未安装手Q或安装的版本不支持", ShadowToast.getTextOfLatestToast());
    }

    /** On mobile data with auto-load off the feed shows the bar; a tap turns auto-load on and later loads keep it away. */
    @Test
    public void reminderBarOnMobileDataTurnsAutoLoadOnForTheSession() {
        // Auto-load is turned off before the start so the feed's first load shows the bar. The
        // finally block turns it off again so later tests start the same way.
        AutoLoadSettings.setEnabled(false);
        try {
            MainActivity main = AppHarness.start();
            AppHarness.waitFor("the reminder bar", () -> main.findViewById(R.id.reminder_bar).isShown());
            assertEquals("移动网络下自动下载5M以内图片,点击设置", text(main, R.id.remind_text));
            tap(main, R.id.reminder_bar);
            assertTrue(AutoLoadSettings.isEnabled());
            assertEquals("本次已设置，如需永久设置，可在'我'->设置", text(main, R.id.remind_text));
            // Advancing the clock 8 seconds lets the bar's timed hide run. Auto-load is now on, so
            // a fresh refresh must not bring the bar back.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
            assertFalse(main.findViewById(R.id.reminder_bar).isShown());
            tap(main, R.id.bottom_tab_discovery);
            refreshed(MyFeature.getCurrent());
            assertFalse(main.findViewById(R.id.reminder_bar).isShown());
        } finally {
            AutoLoadSettings.setEnabled(false);
        }
    }

    /** Another user answers the user's comment: at the next start the badge counts it, and a tap opens the messages. */
    @Test
    public void answerToTheUsersCommentShowsOnTheBadgeWhichOpensTheMessages() throws Exception {
        AppHarness.start();
        final MyCommentItem mine = new MyCommentItem();
        // The nanoTime suffix gives the comment a resId that no other comment on the server
        // shares.
        mine.resId = "mine" + System.nanoTime();
        mine.resourceId = "f02";
        mine.commentText = "我的评论";
        mine.parentResId = "f02";
        mine.parentResType = 1;
        final boolean[] posted = new boolean[1];
        // The comment is posted through the app's own HttpManage. onFailed does nothing, so only a
        // successful post ends the wait.
        HttpManage.getInstance().addComment(mine, new HttpManage.HttpCallback<Boolean>() {
            public void onSuccess(Boolean ok) {
                posted[0] = ok;
            }

            public void onFailed(HttpManage.eTYNetworkStatus status, Exception e) {
            }

            public void onProgress(String msg, long current, long total) {
            }
        });
        AppHarness.waitFor("the comment", () -> posted[0]);
        // Logs in as a different user (userId "other") to get that user's bearer token. The reply
        // is posted with this token, so it counts as another user's.
        JsonObject login = new JsonObject();
        login.addProperty("provider", "test");
        login.addProperty("userId", "other");
        login.addProperty("accessToken", "t");
        String token = api("Account/MyExternalLogin", login, null).getAsJsonObject().get("access_token").getAsString();
        JsonObject answer = new JsonObject();
        answer.addProperty("resourceId", "f02");
        answer.addProperty("commentText", "回复你");
        answer.addProperty("parentResType", 2);
        // The answer points at mine.resId with parentResType 2, which ties it to the comment
        // posted above.
        answer.addProperty("parentResId", mine.resId);
        assertTrue(api("emoji/addcomment", answer, token).getAsBoolean());

        // Starting again must raise the badge. The count is checked as at least 1, not exactly 1.
        MainActivity main = AppHarness.start();
        AppHarness.waitFor("the badge", () -> main.findViewById(R.id.message_count).isShown());
        assertTrue(Integer.parseInt(text(main, R.id.message_count)) >= 1);
        tap(main, R.id.message_remind);
        // Tapping the message button must hide the badge and add a MyUserMessageFragment.
        assertFalse(main.findViewById(R.id.message_count).isShown());
        assertTrue(main.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof MyUserMessageFragment));
    }

    /** The badge hides at 0, shows the count up to 99 and "99+" above. */
    @Test
    public void badgeShowsUpTo99ThenNinetyNinePlus() {
        // no notice is newer than now: the app's own count at start answers 0 and leaves the badge to the test
        AppSettings.getInstance().init(RuntimeEnvironment.getApplication());
        AppSettings.getInstance().setConfig("featurecommmentnoticelaststamp", String.valueOf(System.currentTimeMillis()));
        MainActivity main = AppHarness.start();
        // Each count pairs with the badge text expected for it, or null when the badge is hidden:
        // 150→"99+", 99→"99", 0→hidden, 100→"99+", 1→"1". The order crosses the 99 cap in both
        // directions and passes through 0, so each step must both show and hide correctly.
        int[] counts = {150, 99, 0, 100, 1};
        String[] shown = {"99+", "99", null, "99+", "1"};
        for (int i = 0; i < counts.length; i++) {
            // The count reaches the activity as a local broadcast with action
            // NewFeatureCommentNoticeEvent and extra count. Idling delivers it.
            LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("NewFeatureCommentNoticeEvent").putExtra("count", counts[i]));
            AppHarness.idle();
            assertEquals(shown[i] != null, main.findViewById(R.id.message_count).isShown());
            if (shown[i] != null) {
                assertEquals(shown[i], text(main, R.id.message_count));
            }
        }
    }

    /** One call to the server stand-in as another client would make it: the body and answer go through XorUtils. */
    static JsonElement api(String path, JsonObject body, String token) throws Exception {
        // POSTs to /api/ followed by the path. The Authorization header is added only when a token
        // is given.
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + AppHarness.server().port() + "/api/" + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        if (token != null) {
            c.setRequestProperty("Authorization", "Bearer " + token);
        }
        // The JSON body goes through xorEncrypt before it is written. The reply text goes through
        // the same call before it is parsed as JSON.
        c.getOutputStream().write(XorUtils.xorEncrypt(body.toString()).getBytes(StandardCharsets.UTF_8));
        String answer = XorUtils.xorEncrypt(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        return JsonParser.parseString(answer);
    }
}
